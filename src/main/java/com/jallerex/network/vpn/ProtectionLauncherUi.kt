/*
 * Runs the steps that turn on VPN protection from a Compose screen: system VPN consent, a one-time
 * always-on VPN suggestion, the notification permission, then the service start. Each step is a
 * lambda or activity-result launcher that calls the next step when it finishes. The Store keeps
 * the "dialog seen" and "VPN configured" flags, and composition state controls whether the dialog
 * is visible.
 */
package com.jallerex.network.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

import com.jallerex.util.Store

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import timber.log.Timber

/**
 * Provides a [ProtectionLauncherScope] to [content] to launch and handle when the
 * [ProtectionVpnService] is started.
 */
@Composable
fun ProtectionLauncher(
    store: Store = koinInject(),
    content: @Composable ProtectionLauncherScope.() -> Unit,
) {
    val context = LocalContext.current

    val coroutineScope = rememberCoroutineScope()

    // Set to true by askAlwaysOnVpn and cleared by every dialog button or dismissal.
    val showAlwaysOnVpnDialog = remember { mutableStateOf(false) }

    // Every successful path ends here, and the configured flag is written before the service
    // starts.
    val startProtection = {
        coroutineScope.launch {
            store.writeVpnConfigured(true)

            ProtectionVpnService.start(context)
        }
    }

    // A denied permission ends the flow without starting the service.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                startProtection()
            }
        }

    // API 33 and newer need the runtime notification permission first, while older versions start
    // directly.
    val askNotificationPermission = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startProtection()
        }
    }

    // The result code is only logged, so whatever the user did in settings, the flow moves on to
    // the notification step.
    val openVpnSettingsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            Timber.d("VPN settings returned" + it.resultCode)

            askNotificationPermission()
        }

    val askAlwaysOnVpn = {
        coroutineScope.launch {
            // After the stored flag is set, this step goes straight to the notification
            // permission, so the dialog appears at most once.
            if (store.isAlwaysOnDialogSeen()) {
                askNotificationPermission()
            } else {
                showAlwaysOnVpnDialog.value = true
            }
        }
    }

    val configureVpnLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            Timber.d("VPN configuration returned " + it.resultCode)

            // Any other result, such as declined consent, stops the flow here.
            if (it.resultCode == Activity.RESULT_OK) {
                askAlwaysOnVpn()
            }
        }

    object : ProtectionLauncherScope {
        override fun startProtection() {
            val configIntent = VpnService.prepare(context.applicationContext)
            Timber.d("Prepared VPN service: configIntent=$configIntent")

            // prepare returns null when this app already holds VPN consent, so the consent screen
            // is skipped.
            if (configIntent == null) {
                askAlwaysOnVpn()
            } else {
                configureVpnLauncher.launch(configIntent)
            }
        }
    }.content()

    if (showAlwaysOnVpnDialog.value) {
        // Runs when the dialog enters composition and records it as seen.
        LaunchedEffect(Unit) { store.writeAlwaysOnDialogSeen(true) }

        AlertDialog(
            onDismissRequest = { showAlwaysOnVpnDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showAlwaysOnVpnDialog.value = false
                        openVpnSettingsLauncher.launch(Intent(Settings.ACTION_VPN_SETTINGS))
                    }
                ) { Text("Configure") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        showAlwaysOnVpnDialog.value = false
                        askNotificationPermission()
                    }
                ) { Text("Not now") }
            },
            title = { Text("Always-on VPN") },
            text = { Text("Use Android settings to configure this app as an always-on VPN to ensure continuous protection.") }
        )
    }
}
