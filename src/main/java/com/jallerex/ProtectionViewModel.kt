/*
 * Builds the protection screen's state from three flows collected in viewModelScope: the stored
 * check, the stored VPN-configured flag and Protection's state. It also runs the PIN-based disable
 * call. Collection starts at construction, so each field holds the latest emission of its flow.
 */
package com.jallerex

import com.airbnb.mvrx.MavericksViewModel
import com.jallerex.client.ClientManager
import com.jallerex.client.toClientState
import com.jallerex.network.vpn.Protection
import com.jallerex.util.Store
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import timber.log.Timber

class ProtectionViewModel(initialState: ProtectionUiState) :
    MavericksViewModel<ProtectionUiState>(initialState), KoinComponent {

    private val clientManager: ClientManager = get()
    private val store: Store = get()

    init {
        Timber.d("Initializing ${ProtectionViewModel::class.simpleName}")
        store.observeCheck().onEach {
            setState {
                // A null check clears both whiteLabel and clientState.
                copy(whiteLabel = it?.whiteLabel, clientState = it?.toClientState())
            }
        }.launchIn(viewModelScope)

        store.observeVpnConfigured().onEach {
            setState {
                copy(vpnConfigured = it)
            }
        }.launchIn(viewModelScope)


        Protection.observeState().onEach {
            setState { copy(protection = it) }
        }.launchIn(viewModelScope)
    }

    fun disableProtection(pin: Int) {
        // execute moves disableCall through Loading to Success or Fail, which the screen can
        // observe.
        suspend {
            clientManager.disable(pin)
        }.execute { copy(disableCall = it) }
    }
}
