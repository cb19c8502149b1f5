package model

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalneren.callsautoresponder.viewmodel.BlockListViewModel

/**
 * Builds the BlockListViewModel of one status.
 */
class BlockListViewModelFactory(private val application: Application, private val statusId: Int?) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BlockListViewModel(application, statusId) as T
}
