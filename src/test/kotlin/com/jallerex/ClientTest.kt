/*
 * Tests how ClientManager turns stored checks and server answers into client states, background
 * work and VPN shutdown. It uses AppTest's shared setup, whose StandIns serve the register and
 * check calls. Each test writes checks or flags straight into the store. It then watches the
 * screen's text, calls ClientManager, or inspects WorkManager and the service's shadow.
 */
package com.jallerex

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jallerex.api.Registration
import com.jallerex.api.RegistrationClient
import com.jallerex.api.SslCertificate
import com.jallerex.client.ClientManager
import com.jallerex.client.ClientState
import com.jallerex.client.toClientState
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemClock

class ClientTest : AppTest() {

    @Test
    fun checkStatesShowOnProtectionScreen() {
        // Right after register, the screen shows the licence as invalid. Each following write of a
        // check replaces that text. START PROTECTION appears only once VPN configured is set and
        // the check is normal.
        register()
        launch()
        waitForText("Licence invalid")
        write(validCheck(locked = true))
        waitForText("Locked for the test")
        write(validCheck(officeStandup = true))
        waitForText("Protection is paused while you are in the office.")
        runBlocking { store.writeVpnConfigured(true) }
        write(validCheck())
        waitForText("START PROTECTION")
    }

    @Test
    fun licenceWinsOverLockAndLockOverOfficeStandup() {
        // Lock and office standup are both set, and the licence is made invalid on top, so the
        // licence alone must decide the result.
        val invalid = validCheck(locked = true, officeStandup = true).let { it.copy(license = it.license.copy(valid = false)) }
        assertEquals(ClientState.LicenseInvalid, invalid.toClientState())
        assertEquals(ClientState.Locked("Locked for the test"), validCheck(locked = true, officeStandup = true).toClientState())
        assertEquals(ClientState.OfficeStandup, validCheck(officeStandup = true).toClientState())
    }

    @Test
    fun checkWhenExpiredAsksTheServerAgainOnlyAfterFiveMinutes() {
        register()
        write(validCheck())
        // Reads the licence validity of the check currently in the store.
        val valid = { runBlocking { store.observeCheck().first()!!.license.valid } }
        // The check written a moment ago is not yet old enough, so nothing is fetched and the
        // licence stays valid.
        runBlocking { clientManager.checkWhenExpired() }
        assertTrue(valid())
        // Moving the clock forward by 5 minutes and 1 ms makes the check expire. The next call
        // then asks the server, whose answer carries an invalid licence.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusMillis(1))
        runBlocking { clientManager.checkWhenExpired() }
        assertFalse(valid())
    }

    @Test
    fun unknownClientClearsRegistration() {
        runBlocking {
            // A registration whose client id StandIns do not know. After check, the store must
            // hold no registration.
            store.writeRegistration(Registration(RegistrationClient("unknown-client", SslCertificate(null, false))))
            clientManager.check()
            assertEquals(null, store.observeRegistration().first())
        }
    }

    @Test
    fun periodicCheckFollowsVpnConfigured() {
        // Reads, synchronously through the returned future, every work item under the worker's
        // unique NAME.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(ClientManager.BackgroundCheckWorker.NAME).get() }
        runBlocking { store.writeVpnConfigured(true) }
        // Setting VPN configured enqueues the periodic check, and clearing it must cancel every
        // work item of that name.
        waitFor { work().any { it.state == WorkInfo.State.ENQUEUED } }
        runBlocking { store.writeVpnConfigured(false) }
        waitFor { work().all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun leavingNormalShutsVpnDown() {
        register()
        write(validCheck())
        runBlocking { store.writeVpnConfigured(true) }
        // create and startCommand call onStartCommand directly, without the app's consent flow.
        val service = Robolectric.buildService(ProtectionVpnService::class.java).create().startCommand(0, 1)
        waitFor { Protection.observeState().value == Protection.State.Active }
        // The server's answer to this check is not Normal, so ClientManager must shut the VPN
        // down. The state becomes Inactive and the service stops itself.
        runBlocking { clientManager.check() }
        assertEquals(Protection.State.Inactive, Protection.observeState().value)
        assertEquals(true, org.robolectric.Shadows.shadowOf(service.get()).isStoppedBySelf)
    }
}
