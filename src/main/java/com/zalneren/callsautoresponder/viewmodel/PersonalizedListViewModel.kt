/*
 * Keeps a list of contacts with personalized messages, writing rows through the contact DAO of the
 * shared DbHandler and reporting each change as an ItemEvent on one LiveData stream. Both
 * addPersonalizedMessage overloads feed contacts through insertContact, which skips contacts
 * already stored, then refresh contact ids by lookup. Each batch runs in viewModelScope with a 100
 * ms pause between posts, and a delete batch ends with a FINISH_DELETE marker.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalneren.callsautoresponder.data.ContactData
import event.ItemEvent
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.db.ContactsHandler
import app.db.DbHandler

class PersonalizedListViewModel(application: Application) :
    AndroidViewModel(application) {

    val dbHandler = DbHandler.getInstance(getApplication())

    /**
     * Only this class posts to the stream, and observers get it read-only through items.
     */
    private var _items = MutableLiveData<ItemEvent>()
    val items: LiveData<ItemEvent>
        get() = _items

    /**
     * The list order and any duplicate ids are kept, so the DAO gets one id for each entry in
     * data.
     */
    private fun collectIds(data: ArrayList<ContactData>): ArrayList<Long> {
        val ids = ArrayList<Long>()
        for (index in data.indices) {
            ids.add(data[index].id)
        }
        return ids
    }

    private fun insertContact(lookup: String, profileId: Int, displName: String, message: String) {
        // A contact already stored for this lookup and profile is skipped: no row is inserted and
        // no event is posted.
        if (!dbHandler.contactDao.isContactExist(
                lookup,
                profileId,
                2,
                false
            )
        ) {
            val id = dbHandler.contactDao.insertContact(
                profileId, 2,
                lookup, displName, message
            )
            // The row id returned by the insert becomes the item key for later edits and deletes.
            val contactData = ContactData(id, lookup, displName)
            contactData.messageText = message
            _items.postValue(ItemEvent(contactData, contactData.id, ItemState.ADD_ITEM))
        }
    }

    fun addPersonalizedMessage(profileId: Int, groupId: Long, personalizedMessage: String) {
        viewModelScope.async {
            val data = ContactsHandler.getInstance(getApplication())
                .getGroupContactDetails(groupId, null)
            data.apply {
                for (item in this) {
                    // Each row from getGroupContactDetails is read by position, with index 0 as
                    // the lookup and index 1 as the display name.
                    insertContact(item[0], profileId, item[1], personalizedMessage)
                    // postValue hands observers only the latest value if several are posted before
                    // the main thread runs, so this pause lets each event arrive on its own.
                    delay(100L)
                }
                // Contact ids are resolved only after every contact is inserted, and this still
                // runs when the group has no contacts.
                dbHandler.contactDao.refreshContactIdsByLookups(
                    getApplication(), profileId,
                    2
                )
            }
        }
    }

    fun addPersonalizedMessage(
        profileId: Int,
        contactLookups: Array<String>,
        contactsDisplNames: Array<String>,
        personalizedMessage: String
    ) {
        viewModelScope.launch {
            // Lookups and display names are paired by index, and the loop follows contactLookups,
            // so contactsDisplNames must be at least as long.
            for (index in contactLookups.indices) {
                insertContact(
                    contactLookups[index],
                    profileId,
                    contactsDisplNames[index],
                    personalizedMessage
                )
                delay(100L)
            }
            dbHandler.contactDao.refreshContactIdsByLookups(
                getApplication(), profileId,
                2
            )
        }
    }

    fun deleteItemsById(markForDeleteData: ArrayList<ContactData>) {
        viewModelScope.launch {
            val deleteIds = collectIds(markForDeleteData)
            // All rows are deleted in one DAO call before any REMOVE_ITEM event is posted.
            dbHandler.contactDao.deleteContacts(deleteIds)
            for (index in markForDeleteData.indices) {
                val item = markForDeleteData[index]
                _items.postValue(ItemEvent(item, item.id, ItemState.REMOVE_ITEM))
                delay(100L)
            }
            // A null item with id 0 marks the end of the batch, not a real row.
            _items.postValue(ItemEvent(null, 0, ItemState.FINISH_DELETE))
        }
    }

    fun editPersonalizedMessage(data: ContactData, message: String) {
        viewModelScope.launch {
            dbHandler.contactDao.updateMessage(
                data.id,
                message
            )
            // The passed object is changed in place after the database write, so the UPDATE_ITEM
            // event carries the new text.
            data.messageText = message
            _items.postValue(ItemEvent(data, data.id, ItemState.UPDATE_ITEM))
        }
    }

    fun initialization(statusId: Int?, listType: Int?) {
        viewModelScope.launch {
            val dbHandler = DbHandler.getInstance(getApplication())
            // If either argument is null, nothing is loaded and no event is posted.
            if (statusId == null || listType == null) return@launch
            val data = dbHandler.getContacts(statusId, listType)
            data.apply {
                for (item in this) {
                    _items.postValue(ItemEvent(item, item.id, ItemState.ADD_ITEM))
                    delay(100L)
                }
            }
        }
    }
}
