/*
 * Drives VPN protection through the service and the screen. It covers starting through the
 * always-on VPN dialog, a tunnel that cannot be established, and disabling with a PIN that
 * ApiServer's authorize call checks, including a wrong PIN and a client ApiServer never issued.
 * Robolectric only records service starts, so startedService builds and starts
 * ProtectionVpnService from the recorded intent. active() uses it to reach the Active state before
 * any screen is launched.
 */
package com.jallerex

import android.Manifest
import android.app.Service
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.jallerex.api.Registration
import com.jallerex.api.RegistrationClient
import com.jallerex.api.SslCertificate
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.Tunnel

class ProtectionTest : AppTest() {

    /**
     * Waits for a recorded start, takes the intent and runs the service's create and start command
     * with flags 0 and startId 1. It returns the service so its shadow can be inspected.
     */
    private fun startedService(): Service {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(ProtectionVpnService::class.java.name, intent.component?.className)
        return Robolectric.buildService(ProtectionVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun active() {
        register()
        write(validCheck())
        // Marking the VPN configured keeps the screen from starting protection by itself, as it
        // does in the first test.
        runBlocking { store.writeVpnConfigured(true) }
        ProtectionVpnService.start(app)
        startedService()
        waitFor { Protection.observeState().value == Protection.State.Active }
    }

    /**
     * The disable button opens the PIN field. The field must be the only node with a set-text
     * action, or onNode fails.
     */
    private fun enterPin(pin: String) {
        compose.onNodeWithText("DISABLE PROTECTION", ignoreCase = true).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(pin)
    }

    @Test
    fun startLeadsThroughConsentDialogAndPermissionToService() {
        // A null prepare result means consent is already given, so VpnService.prepare asks for no
        // system consent activity.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        register()
        launch()
        // Normal and not yet configured: the screen starts protection by itself.
        write(validCheck())
        waitForText("Always-on VPN")
        compose.onNodeWithText("Not now").performClick()
        // After "Not now" closes the dialog, starting goes ahead and the service intent is
        // recorded.
        val service = startedService()
        // Starting stores the configured flag, which the second half of the test relies on to skip
        // the dialog.
        assertTrue(runBlocking { store.observeVpnConfigured().first() })
        waitForText("Protection active")
        // The service runs in the foreground with its notification on the VPN channel.
        assertEquals(NotificationUtil.CHANNEL_VPN, shadowOf(service).lastForegroundNotification.channelId)

        // The Start button asks again, without the dialog that was seen once.
        ProtectionVpnService.shutdown()
        waitForText("START PROTECTION")
        compose.onNodeWithText("START PROTECTION").performScrollTo().performClick()
        // Waits for the service start first, so the missing dialog is checked only after the start
        // has been asked for.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        compose.onNodeWithText("Always-on VPN").assertDoesNotExist()
    }

    @Test
    fun failedTunnelShowsError() {
        // With this flag off, the shadowed establish() returns null, as on a device where the VPN
        // is not prepared.
        Tunnel.available = false
        register()
        write(validCheck())
        runBlocking { store.writeVpnConfigured(true) }
        launch()
        // Built without an intent, unlike the one startedService takes from the recorded start.
        val service = Robolectric.buildService(ProtectionVpnService::class.java).create().startCommand(0, 1).get()
        waitForText("The VPN tunnel could not be established")
        // After failing to establish the tunnel, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun rightPinDisablesAndWrongPinIsRefused() {
        active()
        launch()
        waitForText("Protection active")
        // A full PIN cut short within the pause before it is reported is not reported.
        enterPin(PIN.toString())
        compose.onNode(hasSetTextAction()).assert(hasText(PIN.toString()))
        compose.onNode(hasSetTextAction()).performTextReplacement(PIN.toString().dropLast(1))
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Invalid PIN").assertDoesNotExist()
        // "000000" does not equal PIN, so ApiServer's authorize answers authorized = false and the
        // screen shows the refusal.
        compose.onNode(hasSetTextAction()).performTextReplacement("000000")
        waitForText("Invalid PIN")
        assertEquals(Protection.State.Active, Protection.observeState().value)
        // The second entry goes through the disable button again and is accepted, and protection
        // turns Inactive.
        enterPin(PIN.toString())
        waitForText("START PROTECTION")
        assertEquals(Protection.State.Inactive, Protection.observeState().value)
    }

    @Test
    fun disableApiErrorShowsMessage() {
        active()
        // Replaces the stored registration with a client id ApiServer never issued. Its Basic-auth
        // lookup then fails with 401 "Unknown client", and the screen shows that message.
        runBlocking { store.writeRegistration(Registration(RegistrationClient("unknown-client", SslCertificate(null, false)))) }
        launch()
        waitForText("Protection active")
        enterPin(PIN.toString())
        waitForText("Unknown client")
        // The failed call leaves protection running.
        assertEquals(Protection.State.Active, Protection.observeState().value)
    }
}
