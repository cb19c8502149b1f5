/*
 * Loads a list of KeywordBillingData from billing.resultDao.getAll() when the view model is
 * created and exposes it as read-only LiveData; calling loadSubscriptions again replaces the held
 * list with a fresh read.
 */
package com.zalneren.callsautoresponder.screen.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.billing.model.KeywordBillingData
import app.db.DbHandler

class KeywordBillingViewModel(application: Application) : AndroidViewModel(application) {

    private val subscriptions = MutableLiveData<List<KeywordBillingData>>()
    private val billing = DbHandler.getInstance(application)

    init {
        loadSubscriptions()
    }

    fun getSubscriptions(): LiveData<List<KeywordBillingData>> {
        return subscriptions
    }

    fun getBilling(): DbHandler {
        return billing
    }

    fun loadSubscriptions() {
        // viewModelScope cancels this job when the view model is cleared, and its main-thread
        // dispatcher lets the code set value directly.
        viewModelScope.launch {
            subscriptions.value = billing.resultDao.getAll()
        }
    }
}
