/*
 * Holds the main screen's Mavericks state by mirroring two ClientManager flows into MainUiState
 * and keeping an incoming deep-link Intent. Both flows are collected in viewModelScope from
 * construction, so updates stop when the view model is cleared.
 */
package com.jallerex

import android.content.Intent
import com.airbnb.mvrx.MavericksViewModel
import com.jallerex.client.ClientManager
import com.jallerex.util.Store
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import timber.log.Timber

class MainViewModel(initialState: MainUiState) :
    MavericksViewModel<MainUiState>(initialState), KoinComponent {

    private val clientManager: ClientManager = get()
    private val store: Store = get()

    init {
        Timber.d("Initializing ${MainViewModel::class.simpleName}")
        clientManager.observeIsRegistered().onEach {
            setState { copy(isRegistered = it) }
        }.launchIn(viewModelScope)

        clientManager.observeIsCertInstallNeeded().onEach {
            setState { copy(isCertInstallNeeded = it) }
        }.launchIn(viewModelScope)
    }

    /**
     * A null intent is stored as is, clearing any earlier deep link.
     */
    fun setIntent(intent: Intent?) = setState { copy(deepLinkIntent = intent) }

    /**
     * Writes true to the store; the copy() reducer ignores the Async result and leaves the state
     * unchanged, so callers get only the Job.
     */
    fun writeInstallCertAfterRegistrationSeen(): Job = suspend {
        store.writeInstallCertAfterRegistrationSeen(true)
    }.execute { copy() }
}
