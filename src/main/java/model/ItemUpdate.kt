package model

import com.zalneren.callsautoresponder.data.ContactData
import com.zalneren.callsautoresponder.viewmodel.ItemState

/**
 * One event of the emergency list: the contact (null at the end of a delete), its id and the
 * change to apply.
 */
data class ItemUpdate(val contact: ContactData?, val itemId: Long, val state: ItemState)
