package model

/**
 * Identifies one sending run marked for delete in the reports list.
 */
data class ItemKey(val recordId: Int, val profileId: Long, val runId: Int)
