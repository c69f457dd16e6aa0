/*
 * Chooses FlashScaffold's logo model: the dark logo in dark theme, otherwise the default.
 */
package com.jallerex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.jallerex.R
import com.jallerex.api.WhiteLabel

@Composable
fun whiteLabelLogo(label: WhiteLabel?): Any {
    var logo: Any? = label
        ?.logo
        ?.let { logo ->
            if (isSystemInDarkTheme()){
                logo.dark ?: logo.default
            } else {
                logo.default
            }
        }
    // Any null along the way falls back to the bundled drawable id.
    if (logo == null) {
        logo = R.drawable.logo
    }
    return logo
}
