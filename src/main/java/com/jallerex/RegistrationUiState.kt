/*
 * Mavericks state that holds the registration request's progress as an Async value.
 */
package com.jallerex

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MavericksState
import com.airbnb.mvrx.Uninitialized

data class RegistrationUiState(
    val registerCall: Async<Unit> = Uninitialized,
) : MavericksState
