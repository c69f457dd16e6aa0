package com.jallerex.client

import com.jallerex.api.Check

/**
 * Checks run in order, so an invalid license wins over a lock, and a lock wins over office
 * standup.
 */
fun Check.toClientState(): ClientState = when {
    !license.valid -> ClientState.LicenseInvalid
    client.status.locked -> ClientState.Locked(client.status.lockedMessage.orEmpty())
    client.status.officeStandup -> ClientState.OfficeStandup
    else -> ClientState.Normal
}
