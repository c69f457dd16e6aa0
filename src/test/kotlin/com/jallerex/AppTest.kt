package com.jallerex

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.airbnb.mvrx.Mavericks
import com.airbnb.mvrx.MavericksViewModelConfigFactory
import com.jallerex.api.Check
import com.jallerex.api.CheckClient
import com.jallerex.api.License
import com.jallerex.api.Logo
import com.jallerex.api.Network
import com.jallerex.api.Notifications
import com.jallerex.api.Status
import com.jallerex.api.WhiteLabel
import com.jallerex.client.ClientManager
import com.jallerex.network.vpn.ProtectionVpnService
import com.jallerex.util.Store
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import stubs.StandIns
import stubs.Tunnel

/**
 * What the tests share: the stand-ins run, the app starts as declared (App) before each test, and
 * what a test leaves in this JVM (the VPN, the store, Koin) ends after it, as a process would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    companion object {
        const val KEY = "DEMO-2024"
        const val PIN = 123456

        @JvmStatic
        @BeforeClass
        fun standIns() = StandIns.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: Store get() = GlobalContext.get().get()
    val clientManager: ClientManager get() = GlobalContext.get().get()

    /**
     * The compose test's frame clock runs a recomposition on whatever thread a state reaches it
     * from, so the view models' state stores flush on the main thread here, as a frame would.
     */
    @Before
    fun storesOnMainThread() {
        Mavericks.viewModelConfigFactory = MavericksViewModelConfigFactory(false, storeContextOverride = Dispatchers.Main)
    }

    /**
     * Every activity started through launch() is closed in endApp.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun endApp() {
        // Order matters: activities close, then the VPN stops, then the store clears while Koin
        // can still provide it. Koin stops last.
        scenarios.forEach { it.close() }
        ProtectionVpnService.shutdown()
        runBlocking { store.clear() }
        stopKoin()
        // Resets the Tunnel flag in case a test turned it off.
        Tunnel.available = true
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also(scenarios::add)

    /**
     * Blocks the test thread until registration has finished.
     */
    fun register(key: String = KEY) = runBlocking { clientManager.register(key, "Test device") }

    /**
     * A check behind the licence: valid, with the DoH stand-in (or the given dohUrl) as the network.
     */
    fun validCheck(
        locked: Boolean = false, officeStandup: Boolean = false, logo: String? = null,
        dohUrl: String = "http://127.0.0.1:${StandIns.DOH_PORT}/dns-query",
    ) = Check(
        CheckClient("Test device", Status(locked, "Locked for the test", officeStandup), Network(dohUrl, "127.0.0.1")),
        Notifications(true),
        License(LocalDate.now().plusYears(1), true),
        WhiteLabel(Logo(logo, null)),
    )

    fun write(check: Check) = runBlocking { store.writeCheck(check) }

    fun clickAndTakeStartedActivity(text: String): Intent {
        // What was started before (the automatic start's VPN consent) is not this button's.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        compose.onNodeWithText(text).performScrollTo().performClick()
        // peek leaves the intent queued, so the next line can take it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun waitForText(text: String, substring: Boolean = false) = waitFor {
        // With substring true, a node matches when its text contains the given text.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for work of the app's own threads, running the main looper and the compose clock.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}
