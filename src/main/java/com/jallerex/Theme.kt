/*
 * Builds the app's Material 3 theme: a light or dark scheme with the green primary, Open Sans
 * typography with bold titles, and status bar icons tinted to match the scheme. FlashTheme takes
 * the scheme from the system setting unless the caller passes one. It sets the status bar after
 * composition and then wraps the content in MaterialTheme.
 */
package com.jallerex

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat

val FlashGreen = Color(0xFF39B54A)
val FlashOrange = Color(0xFFFF9900)

/**
 * A mid teal behind every screen: the screens' black text stays readable on it and the white-tinted
 * info icon stays visible.
 */
val BackgroundColor = Color(0xFF5FB3B3)

/**
 * Sets the font family on the title and body styles only, so label and display styles keep their
 * defaults. Title styles are also made bold, which OpenSansFontFamily maps to its bold font file.
 */
fun Typography.defaultFontFamily(fontFamily: FontFamily): Typography {
    return copy(
        titleLarge =
            titleLarge.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
            ),
        titleMedium =
            titleMedium.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
            ),
        titleSmall =
            titleSmall.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily,
            ),
        bodyLarge = bodyLarge.copy(fontFamily = fontFamily),
        bodyMedium = bodyMedium.copy(fontFamily = fontFamily),
        bodySmall = bodySmall.copy(fontFamily = fontFamily),
    )
}

val OpenSansFontFamily =
    FontFamily(
        Font(R.font.opensans_regular, FontWeight.Normal),
        Font(R.font.opensans_bold, FontWeight.Bold),
    )

@Composable
fun FlashTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme =
        if (darkTheme) {
            darkColorScheme(
                primary = FlashGreen,
            )
        } else {
            lightColorScheme(
                primary = FlashGreen,
            )
        }

    val view = LocalView.current
    // Skipped in layout preview, where there is no real window to change.
    if (!view.isInEditMode) {
        // If the context is not an Activity, the cast yields null and the status bar is left
        // untouched.
        val activity = LocalContext.current as? Activity
        activity?.let {
            // SideEffect runs after each successful composition, so the window changes only once
            // this theme has been applied.
            SideEffect {
                // Light status bars get dark icons, which are used with the light scheme.
                WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography().defaultFontFamily(fontFamily = OpenSansFontFamily),
        content = { content() },
    )
}
