/*
 * Mavericks state for the protection screen; nullable fields stay null until ProtectionViewModel's
 * flows emit, and disableCall tracks the disable request.
 */
package com.jallerex

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MavericksState
import com.airbnb.mvrx.Uninitialized
import com.jallerex.api.WhiteLabel
import com.jallerex.client.ClientState
import com.jallerex.network.vpn.Protection

data class ProtectionUiState(
    val vpnConfigured: Boolean? = null,
    val protection: Protection.State = Protection.State.Inactive,
    val whiteLabel: WhiteLabel? = null,
    val clientState: ClientState? = null,
    val disableCall: Async<Boolean> = Uninitialized,
) : MavericksState
