package com.jallerex

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jallerex.api.Registration
import com.jallerex.api.RegistrationClient
import com.jallerex.api.SslCertificate
import com.jallerex.client.ClientManager
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ClientTest : AppTest() {

    @Test
    fun checkStatesShowOnProtectionScreen() {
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
    fun unknownClientClearsRegistration() {
        runBlocking {
            store.writeRegistration(Registration(RegistrationClient("unknown-client", SslCertificate(null, false))))
            clientManager.check()
            assertEquals(null, store.observeRegistration().first())
        }
    }

    @Test
    fun periodicCheckFollowsVpnConfigured() {
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(ClientManager.BackgroundCheckWorker.NAME).get() }
        runBlocking { store.writeVpnConfigured(true) }
        waitFor { work().any { it.state == WorkInfo.State.ENQUEUED } }
        runBlocking { store.writeVpnConfigured(false) }
        waitFor { work().all { it.state == WorkInfo.State.CANCELLED } }
    }

    @Test
    fun leavingNormalShutsVpnDown() {
        register()
        write(validCheck())
        runBlocking { store.writeVpnConfigured(true) }
        val service = Robolectric.buildService(ProtectionVpnService::class.java).create().startCommand(0, 1)
        waitFor { Protection.observeState().value == Protection.State.Active }
        runBlocking { clientManager.check() }
        assertEquals(Protection.State.Inactive, Protection.observeState().value)
        assertEquals(true, org.robolectric.Shadows.shadowOf(service.get()).isStoppedBySelf)
    }
}
