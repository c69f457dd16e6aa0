/*
 * Immutable Mavericks state carrying a developer-options flag, registration, check result and
 * update details.
 */
package com.jallerex

import com.airbnb.mvrx.MavericksState
import com.jallerex.api.Check
import com.jallerex.api.Registration

/**
 * Every field defaults to false or null.
 */
data class InfoUiState(
    val developerOptionsEnabled: Boolean = false,
    val registration: Registration? = null,
    val check: Check? = null,
    val updateAvailable: Boolean = false,
    val updateVersion: String? = null,
    val releaseDate: String? = null
) : MavericksState
