/*
 * Copies three Store streams (the developer-options flag, the registration and the check) into
 * InfoUiState, each collected in viewModelScope so collection stops when the view model is
 * cleared, and writes the developer-options flag back to the Store.
 */
package com.jallerex

import com.airbnb.mvrx.MavericksViewModel
import com.jallerex.util.Store
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import timber.log.Timber

class InfoViewModel(initialState: InfoUiState) :
  MavericksViewModel<InfoUiState>(initialState),
  KoinComponent {
  private val store: Store = get()

  init {
    Timber.d("Initializing ${InfoViewModel::class.simpleName}")
    store
      .observeDeveloperOptionsEnabled()
      .onEach { setState { copy(developerOptionsEnabled = it) } }
      .launchIn(viewModelScope)
    store
      .observeRegistration()
      .onEach { setState { copy(registration = it) } }
      .launchIn(viewModelScope)
    store
      .observeCheck()
      .onEach { setState { copy(check = it) } }
      .launchIn(viewModelScope)
  }

  /**
   * Only writes to the Store; state changes only when the developer-options stream collected in
   * init emits the new value.
   */
  fun setDeveloperOptionsEnabled(enabled: Boolean) = viewModelScope.launch { store.writeDeveloperOptionsEnabled(enabled) }
}
