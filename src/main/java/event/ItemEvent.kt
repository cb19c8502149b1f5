package event

import com.zalneren.callsautoresponder.data.ContactData
import com.zalneren.callsautoresponder.viewmodel.ItemState

/**
 * One event of the personalized list: the contact (null at the end of a delete), its id and the
 * change to apply.
 */
data class ItemEvent(val item: ContactData?, val itemId: Long, val iState: ItemState)
