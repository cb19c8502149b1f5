/*
 * Loads the detailed sending report for one run and status into a list fed by a LiveData stream of
 * ReportItem events, and deletes chosen entries. Both operations run in viewModelScope and post
 * one event per row with a 100 ms pause, so postValue does not merge events. A delete batch ends
 * with a FINISH_DELETE marker.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import model.ReportItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.db.DbHandler

class ReportDetailListViewModel(application: Application) : AndroidViewModel(application) {

    val dbHandler = DbHandler.getInstance(getApplication())

    private var groupId: Long? = null
    private var statusId: Int? = null

    private var _items = MutableLiveData<ReportItem>()
    val items: LiveData<ReportItem>
        get() = _items

    fun initialization(groupId: Long?, statusId: Int?) {
        // Both values are stored even when null, before the early return below.
        this.groupId = groupId;
        this.statusId = statusId
        viewModelScope.launch {
            if (groupId == null || statusId == null) return@launch
            val data = dbHandler.sendingDao.getSentDetailedDataByRunId(groupId, statusId)
            data.apply {
                for (item in this) {
                    // The row's recordId, widened to Long, becomes the item key.
                    _items.postValue(ReportItem(item, item.recordId.toLong(), ItemState.ADD_ITEM))
                    delay(100L)
                }
            }
        }
    }

    fun deleteItemsById(markForDeleteIds: HashSet<Long>) {
        viewModelScope.launch {
            // Rows are deleted and announced one at a time, in no fixed order because HashSet
            // iteration order is unspecified.
            for (nextId in markForDeleteIds) {
                dbHandler.sendingDao.deleteSentMessages(nextId)
                _items.postValue(ReportItem(null, nextId, ItemState.REMOVE_ITEM))
                delay(100L)
            }
            // A null item with id 0 signals the end of the delete batch.
            _items.postValue(ReportItem(null, 0, ItemState.FINISH_DELETE))
        }
    }
}
