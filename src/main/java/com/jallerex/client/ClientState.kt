/*
 * Lists the client states a Check can map to; only Locked carries a message.
 */
package com.jallerex.client

sealed class ClientState {
    data object Normal : ClientState()
    data class Locked(val message: String) : ClientState()
    data object OfficeStandup : ClientState()
    data object LicenseInvalid : ClientState()
}
