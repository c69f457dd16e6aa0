/*
 * Walks the developer options screen end to end. It starts on the protection screen, goes through
 * the info icon, and runs the actions for checking the registration, verifying, opening system
 * settings, starting and stopping the VPN, and clearing the registration. startVpn plays the
 * system's part by building the service from the Intent the app asked to start. The last step
 * keeps the store busy to check that the screen leaves before a clear finishes.
 */
package com.jallerex

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionVpnService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class DeveloperTest : AppTest() {

    /**
     * Scrolls first, since the target may lie outside the visible part of the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun startVpn() {
        click("Start VPN")
        // Robolectric records the service start instead of running it, so the test builds the
        // service from that recorded Intent.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(ProtectionVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitForText("Stop VPN")
    }

    @Test
    fun developerScreenRunsItsActions() {
        // A null prepare result means VPN consent is already given, so starting shows no consent
        // activity.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        register()
        write(validCheck())
        // VPN configured, always-on dialog seen and developer options enabled, so the protection
        // screen and the developer entry show without any setup step.
        runBlocking {
            store.writeVpnConfigured(true)
            store.writeAlwaysOnDialogSeen(true)
            store.writeDeveloperOptionsEnabled(true)
        }
        launch()
        waitForText("START PROTECTION")
        compose.onNodeWithContentDescription("Info Icon").performScrollTo().performClick()
        waitForText("Developer options")
        click("Developer options")

        waitForText("valid=true", substring = true)
        click("Check registration")
        // After Check registration, the server's new answer carries valid=false.
        waitForText("valid=false", substring = true)

        click("Verify")
        waitForText("OK")
        // Open Settings must start an activity with the system settings action.
        assertEquals(Settings.ACTION_SETTINGS, clickAndTakeStartedActivity("Open Settings").action)

        startVpn()
        click("Stop VPN")
        waitForText("Start VPN")
        // Stopping from this screen must leave protection Inactive.
        assertEquals(Protection.State.Inactive, Protection.observeState().value)

        startVpn()
        // A store write still running holds the clear back until the screen has left.
        val writeStarted = CompletableDeferred<Unit>()
        // Completed only once the screen has left, which keeps the edit below running until then.
        val release = CompletableDeferred<Unit>()
        // This DataStore edit signals that it has started and then waits, so the clear that
        // follows has to wait behind it.
        GlobalScope.launch {
            GlobalContext.get().get<DataStore<Preferences>>().edit { writeStarted.complete(Unit); release.await() }
        }
        runBlocking { writeStarted.await() }
        click("Clear registration")
        try {
            // The screen must leave while the clear is still held back. finally releases the edit
            // even if this wait fails, so the store is not left blocked.
            waitFor { compose.onAllNodesWithText("Developer Mode").fetchSemanticsNodes().isEmpty() }
        } finally {
            release.complete(Unit)
        }
        // Once released, the clear finishes: the registration screen shows, protection is Inactive
        // and no registration is stored.
        waitForText("Register this device")
        assertEquals(Protection.State.Inactive, Protection.observeState().value)
        runBlocking { assertEquals(null, store.observeRegistration().first()) }
    }
}
