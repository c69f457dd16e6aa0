package com.jallerex

import android.content.Intent
import com.airbnb.mvrx.MavericksState

/**
 * A null flag means still uninitialized; false is a known answer, so the two must not be merged.
 */
data class MainUiState(
    val isRegistered: Boolean? = null /* null represents uninitialized */,
    val isCertInstallNeeded: Boolean? = null, /* null represents uninitialized */
    val deepLinkIntent: Intent? = null
) : MavericksState
