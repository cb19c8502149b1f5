/*
 * Holds the contacts of one emergency entry in memory and keeps a list UI in step with them.
 * Construction starts a coroutine that fills the list from the database. Adds, from a phone group
 * or from phone and name arrays, and deletes of selected items change the database and this list
 * together. Each added or removed item is posted through itemUpdates, and a batch delete ends with
 * a FINISH_DELETE event.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalneren.callsautoresponder.data.ContactData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.ItemUpdate
import app.db.ContactsHandler
import app.db.DbHandler

class EmergencyListViewModel(
    application: Application,
    emergencyId: Int?
) : AndroidViewModel(application) {
    val dataManager: DbHandler = DbHandler.getInstance(getApplication())

    private val _contacts: MutableList<ContactData> = ArrayList<ContactData>()

    private var _itemUpdates: MutableLiveData<ItemUpdate> = MutableLiveData<ItemUpdate>()

    val itemUpdates: LiveData<ItemUpdate>
        get() = _itemUpdates

    val contacts: List<ContactData>
        get() = _contacts

    init {
        loadContacts(emergencyId)
    }

    private fun loadContacts(emergencyId: Int?) {
        viewModelScope.launch {
            // A null emergencyId gives a null list, so nothing is added and contacts stays empty.
            val list = emergencyId?.let {
                this@EmergencyListViewModel.dataManager.getContacts(it, 1)
            }
            if (list != null) {
                for (contact in list) {
                    _contacts.add(contact)
                }
            }
        }
    }

    /**
     * Removes every entry with the given id, not just the first; the iterator's remove avoids a
     * ConcurrentModificationException during traversal.
     */
    private fun removeContactById(contactId: Long) {
        val iterator = _contacts.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().id == contactId) {
                iterator.remove()
            }
        }
    }

    fun addEmergencyNumberOfGroup(emergencyId: Int, groupId: Long) {
        viewModelScope.launch {
            val res = ContactsHandler.getInstance(getApplication())
                .getGroupContactDetails(groupId, null)
            for (contact in res) {
                // Element 0 of each row is passed as the phone and element 1 as the name.
                addEmergencyNumberIfAbsent(contact.get(0), emergencyId, contact.get(1))
                // short pause between added items
                delay(100L)
            }
            // Runs once, after every row has been handled.
            dataManager.contactDao.refreshContactIdsByLookups(getApplication(), emergencyId, 1)
        }
    }

    fun addEmergencyNumberByLookups(emergencyId: Int, phones: Array<String?>?, names: Array<String>?) {
        // Nothing is launched if either array is null or empty; names is read at each index of
        // phones, so it must be at least as long.
        if (phones.isNullOrEmpty() || names.isNullOrEmpty()) return

        viewModelScope.launch {
            for (i in phones.indices) {
                addEmergencyNumberIfAbsent(phones[i], emergencyId, names[i])
                delay(100L)
            }
            dataManager.contactDao.refreshContactIdsByLookups(getApplication(), emergencyId, 1)
        }
    }

    private fun collectContactIds(markForDeleteData: ArrayList<ContactData>): ArrayList<Long> {
        val contactIds: ArrayList<Long> = ArrayList<Long>()
        for (data in markForDeleteData) {
            contactIds.add(data.id)
        }
        return contactIds
    }

    fun deleteItemsById(markForDeleteData: ArrayList<ContactData>) {
        viewModelScope.launch {
            val contactIds = collectContactIds(markForDeleteData)
            // The database delete is one call made before the list and observers are updated item
            // by item.
            dataManager.contactDao.deleteContacts(contactIds)
            for (index in 0 until markForDeleteData.size) {
                val data = markForDeleteData[index]
                removeContactById(data.id)
                _itemUpdates.value = ItemUpdate(data, data.id, ItemState.REMOVE_ITEM)
                delay(100L)
            }
            // A null item with id 0 marks the end of the batch.
            _itemUpdates.value = ItemUpdate(null, 0L, ItemState.FINISH_DELETE)
        }
    }

    private fun addEmergencyNumberIfAbsent(phone: String?, emergencyId: Int, name: String?) {
        // A phone already stored for this emergency is skipped, so a repeated phone is inserted
        // once.
        val exists = dataManager.contactDao.isContactExist(phone, emergencyId, 1, false)
        if (!exists) {
            // The value returned here becomes both the new ContactData id and the event id.
            val groupId = dataManager.contactDao.insertContact(emergencyId, 1, phone, name, null)
            val contactData = ContactData(groupId, phone, name)
            _contacts.add(contactData)
            _itemUpdates.value = ItemUpdate(contactData, groupId, ItemState.ADD_ITEM)
        }

    }
}
