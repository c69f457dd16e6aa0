/*
 * Checks which screen a launch opens. With nothing stored it opens registration, from which Info
 * opens and navigating up returns. With a stored registration it opens the protection screen,
 * recognised by the licence text ApiServer's check produces.
 */
package com.jallerex

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun freshLaunchShowsRegistrationAndInfoComesBack() {
        launch()
        waitForText("Register this device")
        compose.onNodeWithContentDescription("Info Icon").performScrollTo().performClick()
        waitForText("Info")
        compose.onNodeWithContentDescription("Navigate up").performClick()
        waitForText("Register this device")
    }

    @Test
    fun storedRegistrationShowsProtection() {
        register()
        launch()
        waitForText("Licence invalid")
        compose.onNodeWithText("Register this device").assertDoesNotExist()
    }
}
