/*
 * Registers with the key "LOCKED-2024" from the launched registration screen. The certificate
 * screen must follow, the store must record it as seen, and its buttons must open system settings,
 * the help page and a DownloadManager request for the certificate ApiServer names. After the
 * stored certificate url is cleared, the download button shows the general error and queues
 * nothing. Navigating up lands on the protection screen.
 */
package com.jallerex

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jallerex.api.SslCertificate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InstallCertTest : AppTest() {

    @Test
    fun registrationNeedingCertificateShowsScreenOnceAndItsButtonsWork() {
        launch()
        waitForText("Register this device")
        register("LOCKED-2024")
        waitForText("Install the certificate")
        // The seen flag is read repeatedly until it becomes true, rather than read once.
        waitFor { runBlocking { store.observeInstallCertAfterRegistrationSeen().first() } }

        assertEquals("android.settings.SETTINGS", clickAndTakeStartedActivity("OPEN SETTINGS").action)
        val help = clickAndTakeStartedActivity("Help")
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://dns-filter.example/help/install-certificate", help.dataString)

        compose.onNodeWithText("DOWNLOAD CERTIFICATE").performScrollTo().performClick()
        waitForText("Download started")
        // Robolectric's ShadowDownloadManager records enqueued requests instead of downloading, so
        // they can be counted and inspected.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // This is the certificate_url that ApiServer returned for the profile. The file is saved
        // under a fixed name in the public Downloads folder.
        assertEquals("http://127.0.0.1:18080/files/root.crt", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("${Environment.DIRECTORY_DOWNLOADS}/dns-filter-root.crt"))

        // Without a certificate to fetch, the button tells of the error and queues nothing.
        runBlocking { store.observeRegistration().first()!!.let { store.writeRegistration(it.copy(client = it.client.copy(sslCertificate = SslCertificate(null, true)))) } }
        compose.onNodeWithText("DOWNLOAD CERTIFICATE").performScrollTo().performClick()
        waitForText("Something went wrong. Please try again.")
        // The count is still 1, so the failed attempt added no second request.
        assertEquals(1, downloads.requestCount)

        compose.onNodeWithContentDescription("Navigate up").performClick()
        // The protection screen reads "Licence invalid" because ApiServer.check always answers
        // license.valid = false.
        waitForText("Licence invalid")
    }
}
