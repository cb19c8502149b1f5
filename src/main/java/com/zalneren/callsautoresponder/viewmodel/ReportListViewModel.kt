/*
 * Feeds a report list with one ReportItem event at a time through a single LiveData.
 * initialization() emits ADD_ITEM for each stored run that has sent data, and deleteItemsById()
 * deletes the sent messages of each chosen key, emits REMOVE_ITEM per key and then FINISH_DELETE.
 * Both methods run in viewModelScope, so they stop when the ViewModel is cleared.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import model.ItemKey
import model.ReportItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.db.DbHandler

class ReportListViewModel(application: Application) : AndroidViewModel(application) {
    val database: DbHandler = DbHandler.getInstance(getApplication())
    /**
     * LiveData keeps only the latest value, so the 100 ms pauses below space out the per-item
     * events; an observer that is not active at that moment receives only the latest one.
     */
    private var mutableItems = MutableLiveData<ReportItem>()

    val items: LiveData<ReportItem>
        get() = mutableItems

    fun deleteItemsById(markForDeleteIds: HashSet<ItemKey>) {
        viewModelScope.launch {
            for (postId in markForDeleteIds) {
                database.sendingDao.deleteSentMessagesByRunId(postId.profileId, postId.runId)
                // The item is identified by recordId, and the report is null because the entry is
                // being removed.
                mutableItems.value =
                    ReportItem(null, postId.recordId.toLong(), ItemState.REMOVE_ITEM)
                delay(100)
            }
            // Id 0 and a null report mark the end of the batch and carry no particular item.
            mutableItems.value = ReportItem(null, 0, ItemState.FINISH_DELETE)
        }
    }

    fun initialization() {
        viewModelScope.launch {
            val dbHandler = DbHandler.getInstance(getApplication<Application>())
            val runIds = dbHandler.sendingDao.runIds
            for (runId in runIds) {
                // Each runIds entry is indexed: element 0 and element 1 are passed to the
                // sent-data lookup, and runs with no data are skipped.
                val sentData = dbHandler.sendingDao.getSentDataByRunId(runId.get(0), runId.get(1))
                if (sentData != null) {
                    mutableItems.value =
                        ReportItem(sentData, sentData.recordId.toLong(), ItemState.ADD_ITEM)
                    delay(100)
                }
            }
        }
    }
}
