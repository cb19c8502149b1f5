package model

import app.billing.model.SentData
import com.zalneren.callsautoresponder.viewmodel.ItemState

/**
 * One event of the reports lists: the row data (null for removals), the row's record id and the
 * change to apply.
 */
data class ReportItem(val sentData: SentData?, val itemId: Long, val state: ItemState)
