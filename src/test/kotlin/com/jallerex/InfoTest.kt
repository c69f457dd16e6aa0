/*
 * Checks the info screen of a registered device. It shows the client id held in the store, the
 * version and the build date, and it opens the privacy policy in a browser. Seven taps on the
 * build date turn developer options on and seven more turn them off. Finally the root certificate
 * entry leads to the certificate screen.
 */
package com.jallerex

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class InfoTest : AppTest() {

    /**
     * Each tap scrolls first, since the entry may lie outside the visible part of the list.
     */
    private fun tapBuildDate(times: Int) = repeat(times) {
        compose.onNodeWithText("Build date").performScrollTo().performClick()
    }

    @Test
    fun infoShowsClientAndAppAndTogglesDeveloperOptions() {
        register()
        val clientId = runBlocking { store.observeRegistration().first()!!.client.id }
        launch()
        waitForText("Licence invalid")
        compose.onNodeWithContentDescription("Info Icon").performScrollTo().performClick()
        waitForText(clientId)
        compose.onNodeWithText("1.0").assertExists()
        // Uses minute precision and the default time zone, so it must match the pattern the screen
        // formats with.
        compose.onNodeWithText(SimpleDateFormat("yyyy-MM-dd HH:mm").format(BuildConfig.VERSION_BUILD_DATE)).assertExists()

        val browser = clickAndTakeStartedActivity("Privacy policy")
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://dns-filter.example/privacy", browser.dataString)

        // Six taps leave the options hidden, and the seventh turns them on.
        tapBuildDate(6)
        compose.onNodeWithText("Developer options").assertDoesNotExist()
        tapBuildDate(1)
        waitForText("Developer options enabled")
        waitForText("Developer options")
        tapBuildDate(7)
        // Polls for up to 10 seconds until no node has exactly this text, so a removal that lands
        // after a later recomposition still passes.
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Developer options")).fetchSemanticsNodes().isEmpty()
        }

        compose.onNodeWithText("System root certificate").performScrollTo().performClick()
        waitForText("Install the certificate")
    }
}
