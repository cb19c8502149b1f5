package viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalneren.callsautoresponder.viewmodel.EmergencyListViewModel

/**
 * Builds the EmergencyListViewModel of one status.
 */
class EmergencyListViewModelFactory(private val application: Application, private val statusId: Int?) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        EmergencyListViewModel(application, statusId) as T
}
