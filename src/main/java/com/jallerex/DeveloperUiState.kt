/*
 * Immutable Mavericks state holding address lists, protection state, a check result and the status
 * of three calls.
 */
package com.jallerex

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MavericksState
import com.airbnb.mvrx.Uninitialized
import com.jallerex.api.Check
import com.jallerex.network.vpn.Protection

/**
 * Every field has a default: nulls, Inactive protection, and Uninitialized for each Async call.
 */
data class DeveloperUiState(
    val dohAddresses: List<String>? = null,
    val platformAddresses: List<String>? = null,
    val protectionState: Protection.State = Protection.State.Inactive,
    val check: Check? = null,
    val clearDeviceCall: Async<Unit> = Uninitialized,
    val verifyProtectionCall: Async<Boolean> = Uninitialized,
    val checkRegistrationCall: Async<Unit> = Uninitialized
) : MavericksState
