package model

import com.zalneren.callsautoresponder.data.BlockData
import com.zalneren.callsautoresponder.viewmodel.ItemState

/**
 * One event of the block list: the entry (null for removals), its id and the change to apply.
 */
data class BlockListUiEvent(val item: BlockData?, val itemId: Long, val state: ItemState)
