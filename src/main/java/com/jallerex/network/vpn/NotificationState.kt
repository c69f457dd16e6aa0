/*
 * Immutable pair of protection state and client state, compared by value as a data class.
 */
package com.jallerex.network.vpn

import com.jallerex.client.ClientState

data class NotificationState(
    val protectionState: Protection.State,
    val clientState: ClientState
)
