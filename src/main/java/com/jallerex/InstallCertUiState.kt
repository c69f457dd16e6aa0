/*
 * Holds the white label from the latest check, else null.
 */
package com.jallerex

import com.airbnb.mvrx.MavericksState
import com.jallerex.api.WhiteLabel

data class InstallCertUiState(val whiteLabel: WhiteLabel? = null) : MavericksState
