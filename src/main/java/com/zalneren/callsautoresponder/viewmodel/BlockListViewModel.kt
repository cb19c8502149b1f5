/*
 * Keeps an in-memory list of block entries, either single phone numbers or start/end ranges, in
 * step with the database's block rows, and reports each change to the UI through a LiveData of
 * BlockListUiEvent. Rows load in a coroutine started from the constructor. Each add formats
 * numbers to international form, checks for an existing row, inserts it, appends to items and
 * posts ADD_ITEM. All work runs in viewModelScope, and batch methods pause 100 ms between events.
 */
package com.zalneren.callsautoresponder.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.db.ContactsHandler
import app.db.DbHandler
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zalneren.callsautoresponder.CallsAutoresponderApplication
import com.zalneren.callsautoresponder.data.BlockData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.BlockListUiEvent

/**
 * View model holding the list of blocked numbers and number ranges.
 */
class BlockListViewModel(application: Application, integer: Int?) : AndroidViewModel(application) {

	/**
	 * Its blockDao handles every existence check, insert and delete here, while reads go through
	 * getBlockData.
	 */
	val database: DbHandler = DbHandler.getInstance(getApplication())

	/**
	 * Posted with value from viewModelScope coroutines, which run on the main thread, where
	 * setting value is allowed.
	 */
	private var _updates: MutableLiveData<BlockListUiEvent> = MutableLiveData()

	val updates: LiveData<BlockListUiEvent>
		get() = _updates

	/**
	 * Filled asynchronously by initialization, so it can still be empty right after construction.
	 */
	val items : MutableList<BlockData> = mutableListOf()

	init {
		initialization(integer)
	}

	/**
	 * Drops every entry with a matching id, not just the first, and removes through the iterator
	 * so the loop can keep going.
	 */
	private fun removeItemById(id: Long) {
		val it: MutableIterator<BlockData> = items.iterator()
		while (it.hasNext()) {
			val item = it.next()
			if (item.id.toLong() == id) {
				it.remove()
			}
		}
	}

	private fun extractIds(list: ArrayList<BlockData>): ArrayList<Long> {
		val ids: ArrayList<Long> = ArrayList()
		for (item in list) {
			ids.add(item.id.toLong())
		}
		return ids
	}

	/**
	 * The duplicate check and the insert use the formatted number, but the stored item keeps the
	 * number as given. Null or empty input posts no event.
	 */
	private fun insertNumber(number: String?, type: Int) {
		val normalizedPhone: String = CallsAutoresponderApplication.formatPhoneNumber(
				number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
		if (!number.isNullOrEmpty() && !database.blockDao.existsPhone(type, normalizedPhone)) {
			val id: Long = database.blockDao.insertPhone(type, normalizedPhone)
			val item = BlockData().apply {
				this.id = id
				this.phoneNumber = number
			}
			applyContactName(number, item)
			items.add(item)
			_updates.value = BlockListUiEvent(item, id, ItemState.ADD_ITEM)
		}
	}

	private fun replaceItem(data: BlockData) {
		for ((i, item) in items.withIndex()) {
			if (item.id == data.id) {
				items[i] = data
			}
		}
	}

	private fun applyContactName(number: String?, item: BlockData) {
		val name : String? = ContactsHandler.getDisplayNameByPhoneNumber(getApplication(), number)
		name?.let {
			item.contactName = name
		}
	}

	/**
	 * Each lookup is resolved to a phone number and inserted, with 100 ms between inserts.
	 */
	fun addBlockNumberByLookups(type: Int, lookups: Array<out String>?) {
		if (lookups.isNullOrEmpty()) {
			return
		}
		viewModelScope.launch {
			val contactsHandler: ContactsHandler = ContactsHandler.getInstance(getApplication())
			for (lookup in lookups) {
				val number = contactsHandler.getPhoneByLookup(lookup)
				insertNumber(number, type)
				delay(100)
			}
		}
	}

	fun addBlockNumber(type: Int, number: String?) {
		viewModelScope.launch {
			insertNumber(number, type)
		}
	}

	fun addBlockNumberOfGroup(type: Int, numbersGroup: ArrayList<Array<String?>>?) {
		viewModelScope.launch {
			if (numbersGroup == null) return@launch
			for (numbers in numbersGroup) {
				// Only index 3 of each row is read, and rows whose entry there is empty are
				// skipped without a pause.
				if (!TextUtils.isEmpty(numbers[3])) {
					insertNumber(numbers[3], type)
					delay(100)
				}
			}
		}
	}

	fun addRangeOfNumbers(type: Int, startRange: String, endRange: String) {
		viewModelScope.launch {
			val normalizedStartPhone: String = CallsAutoresponderApplication.formatPhoneNumber(
					startRange, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
			val normalizedEndPhone: String = CallsAutoresponderApplication.formatPhoneNumber(
					endRange, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
			// Both ends are formatted first. Range items get no contact name.
			if (!database.blockDao.existsRange(type, normalizedStartPhone, normalizedEndPhone)) {
				val id: Long = database.blockDao.insertRange(type, normalizedStartPhone, normalizedEndPhone)
				val item = BlockData().apply {
					this.id = id
					this.startRange = normalizedStartPhone
					this.endRange = normalizedEndPhone
				}
				items.add(item)
				_updates.value = BlockListUiEvent(item, id, ItemState.ADD_ITEM)
			}
		}
	}

	/**
	 * One database delete covers all ids before any in-memory removal. For example, deleting ids 5
	 * and 9 posts REMOVE_ITEM 5, REMOVE_ITEM 9, then FINISH_DELETE with id 0.
	 */
	fun deleteItemsById(markForDeleteData: ArrayList<BlockData>) {
		viewModelScope.launch {
			val markForDeleteIds = extractIds(markForDeleteData)
			database.blockDao.deleteByIds(markForDeleteIds)
			for (id in markForDeleteIds) {
				removeItemById(id)
				_updates.value = BlockListUiEvent(null, id, ItemState.REMOVE_ITEM)
				delay(100)
			}
			_updates.value = BlockListUiEvent(null, 0, ItemState.FINISH_DELETE)
		}
	}

	/**
	 * A null integer leaves items empty. Range rows have no phone number, so they skip the contact
	 * lookup.
	 */
	private fun initialization(integer: Int?) {
		viewModelScope.launch {
			val data: ArrayList<BlockData>? = integer?.let { database.getBlockData(it) }
			if (data != null) {
				for (item in data) {
					if (!item.phoneNumber.isNullOrEmpty()) {
						applyContactName(item.phoneNumber, item)
					}
					items.add(item)
				}
			}
		}
	}

	fun refresh(integer: Int?) {
		viewModelScope.launch {
			val data = integer?.let { database.getBlockData(it) }
			if (data != null) {
				for (item in data) {
					if (item != null) {
						applyContactName(item.phoneNumber, item)
						// Only replaces entries already in items, yet UPDATE_ITEM is posted even
						// for rows that matched none.
						replaceItem(item)
						_updates.value = BlockListUiEvent(item, item.id.toLong(), ItemState.UPDATE_ITEM)
						delay(100)
					}
				}
			}
		}
	}

}
