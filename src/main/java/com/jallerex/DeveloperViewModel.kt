/*
 * Backs a developer screen by keeping DeveloperUiState up to date from injected services. On
 * creation it mirrors the protection state and stored check flows into state for as long as
 * viewModelScope lives. Each action method runs one suspend call through Mavericks execute, which
 * stores that call's async result in its own state field.
 */
package com.jallerex

import com.airbnb.mvrx.MavericksViewModel
import com.airbnb.mvrx.Success
import com.jallerex.client.ClientManager
import com.jallerex.network.dns.DohResolver
import com.jallerex.network.dns.PlatformResolver
import com.jallerex.network.vpn.Protection
import com.jallerex.util.Network
import com.jallerex.util.Store
import java.net.InetAddress
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class DeveloperViewModel(
  initialState: DeveloperUiState
) : MavericksViewModel<DeveloperUiState>(initialState), KoinComponent {

  private val dohResolver by inject<DohResolver>()
  private val platformResolver by inject<PlatformResolver>()
  private val clientManager by inject<ClientManager>()
  private val network by inject<Network>()
  private val store by inject<Store>()

  fun resolve(hostname: String) {
    Timber.d("Executing DoH request")

    // The DoH and platform lookups run as two independent executes, so one can finish or fail
    // without the other. Each resets its list to null, then stores host address strings; any
    // non-Success result gives an empty list.
    suspend {
      setState { copy(dohAddresses = null) }
      dohResolver.resolve(hostname)
    }.execute {
      copy(dohAddresses = (it as? Success)?.invoke()?.mapNotNull(InetAddress::getHostAddress) ?: emptyList())
    }

    suspend {
      setState { copy(platformAddresses = null) }
      platformResolver.resolve(hostname)
    }.execute {
      copy(platformAddresses = (it as? Success)?.invoke()?.mapNotNull(InetAddress::getHostAddress) ?: emptyList())
    }
  }

  fun clear() {
    // NonCancellable: the screen leaves at once, and clearing its view model must not cut the
    // clear short.
    suspend { withContext(NonCancellable) { clientManager.clear() } }.execute {
      copy(clearDeviceCall = it)
    }
  }

  fun verifyProtection() {
    suspend { Protection.verify() }.execute {
      copy(verifyProtectionCall = it)
    }
  }

  fun checkRegistration() {
    suspend { clientManager.check() }.execute {
      copy(checkRegistrationCall = it)
    }
  }

  init {
    Timber.d("Initializing ${DeveloperViewModel::class.simpleName}")

    // Both collections stop only when viewModelScope is cancelled, so state tracks these sources
    // until the view model is cleared.
    Protection.observeState()
      .onEach { state ->
        setState {
          copy(protectionState = state)
        }
      }
      .launchIn(viewModelScope)

    store.observeCheck()
      .onEach { check ->
        setState {
          copy(check = check)
        }
      }
      .launchIn(viewModelScope)

    network.dump()
  }
}
