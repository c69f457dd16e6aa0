/*
 * Runs registration against ApiServer. A known key stores the registration and the first check,
 * and an unknown key shows the server's message and stores nothing. A separate check shows that
 * ErrorParser, taken from Koin, falls back to a general text for an HTTP error without a server
 * message and passes an IOException's message through.
 */
package com.jallerex

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jallerex.api.ErrorParser
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.koin.core.context.GlobalContext
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

class RegistrationTest : AppTest() {

    private fun registerAs(key: String) {
        launch()
        waitForText("Register this device")
        // REGISTER stays disabled until both fields are filled.
        compose.onNodeWithText("REGISTER").assertIsNotEnabled()
        compose.onNodeWithText("Profile key").performTextInput(key)
        compose.onNodeWithText("Device name").performTextInput("Phone")
        compose.onNodeWithText("REGISTER").assertIsEnabled().performClick()
    }

    @Test
    fun knownKeyStoresRegistrationAndCheck() {
        // ApiServer compares profile_key exactly, so this passes only if the key reaches it in the
        // case the profile uses.
        registerAs(KEY.lowercase())
        waitForText("Licence invalid")
        runBlocking {
            val registration = store.observeRegistration().first()!!
            // This url is the profile's certificate_url, which ApiServer copies into
            // ssl_certificate.
            assertEquals("http://127.0.0.1:18080/files/root.crt", registration.client.sslCertificate.url)
            val check = store.observeCheck().first()!!
            assertEquals("Phone", check.client.name)
            // Always false, since ApiServer's check never reports a valid licence.
            assertFalse(check.license.valid)
        }
    }

    @Test
    fun errorWithoutServerMessageFallsBackToGeneralText() {
        val parser = GlobalContext.get().get<ErrorParser>()
        // Status 502 with a plain-text body, not the JSON {"code","message"} shape, so no server
        // message can be read.
        val error = HttpException(Response.error<Unit>(502, "Bad gateway".toResponseBody()))
        assertEquals("Something went wrong. Please try again.", parser.getErrorMessage(error))
        assertEquals("timeout", parser.getErrorMessage(IOException("timeout")))
    }

    @Test
    fun unknownKeyShowsServerMessage() {
        registerAs("NO-SUCH-KEY")
        // ApiServer answers 400 with this message when no profile has the key.
        waitForText("Unknown profile key")
        // Nothing is stored after the refused registration.
        runBlocking { assertEquals(null, store.observeRegistration().first()) }
    }
}
