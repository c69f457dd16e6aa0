/*
 * Hosts the Compose UI and passes both the launching Intent and any later Intent to the Mavericks
 * MainViewModel, so deep links become UI state. Only on a fresh creation does it ask Google Play
 * for a flexible in-app update. That check runs in lifecycleScope, and any exception is logged
 * rather than allowed to reach the activity.
 */
package com.jallerex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Surface
import androidx.lifecycle.lifecycleScope
import com.airbnb.mvrx.viewModel
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { FlashTheme { Surface(color = BackgroundColor) { GlobalAppContent() } } }
        viewModel.setIntent(intent) // In case we started from a deep link
        // savedInstanceState is null only on first creation, so recreation after a configuration
        // change does not repeat the update check.
        if (savedInstanceState == null) { // If this is a brand new Activity...
            Timber.d("Brand new Activity. Let's check app updates and reviews...")
            lifecycleScope.launch { try { checkForAppUpdate() } catch (e: Exception) { Timber.e(e) } }
        }
    }

    /**
     * Starts the Play in-app update flow if an update is available.
     * Returns whether the update flow was started.
     */
    private suspend fun checkForAppUpdate(): Boolean {
        // Stays false if any step below throws, because the catch only logs and falls through to
        // the return.
        var flowStarted = false
        try {
            Timber.d("Checking availability of an app update")
            val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(applicationContext)
            // await suspends until the Play task completes; a failed task throws here and is
            // caught below.
            val appUpdateInfo: AppUpdateInfo = appUpdateManager.appUpdateInfo.await()
            // Both conditions must hold: an available update that allows only the IMMEDIATE type
            // starts no flow.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                Timber.d("There's an app update available. Starting update flow...")
                // The flexible type lets the user keep using the app while the update downloads;
                // the result is tagged with UPDATE_REQUEST_CODE.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, this@MainActivity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), UPDATE_REQUEST_CODE)
                flowStarted = true
            } else Timber.d("No app update available")
        } catch (e: Exception) { Timber.e(e) }
        return flowStarted
    }

    /**
     * Runs when an already running instance receives a new Intent, so later deep links reach the
     * view model too.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        viewModel.setIntent(intent)
    }

    companion object {
        private const val UPDATE_REQUEST_CODE = 1972
    }
}
