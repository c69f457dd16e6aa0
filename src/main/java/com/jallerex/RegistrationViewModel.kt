/*
 * Runs device registration through a ClientManager taken from Koin and keeps its progress in
 * Mavericks state.
 */
package com.jallerex

import com.airbnb.mvrx.MavericksViewModel
import com.jallerex.client.ClientManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class RegistrationViewModel(
    initialState: RegistrationUiState,
) : MavericksViewModel<RegistrationUiState>(initialState), KoinComponent {
    private val clientManager: ClientManager = get()

    fun register(
        profileKey: String,
        deviceName: String,
    ) {
        // execute hands each Async step (Loading, then Success or Fail) to copy's first parameter.
        suspend { clientManager.register(profileKey, deviceName) }.execute { copy(it) }
    }
}
