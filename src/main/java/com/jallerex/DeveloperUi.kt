/*
 * Builds a developer screen that shows the state held by a Mavericks view model and sends button
 * taps back to that model's methods. The model's Async call fields decide whether buttons are
 * enabled and whether a spinner, error or result appears, so a state change redraws the affected
 * parts. ProtectionCard chooses between starting and stopping the VPN based on the current
 * protection state. DnsLookupCard compares hostname results from the platform resolver with DoH
 * results, and ResolveResult prints each list of addresses.
 */
package com.jallerex

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.Fail
import com.airbnb.mvrx.Loading
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.Uninitialized
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.jallerex.api.License
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionLauncher
import com.jallerex.network.vpn.ProtectionLauncherScope
import com.jallerex.network.vpn.ProtectionVpnService
import timber.log.Timber

/**
 * Top-level developer screen. The model defaults to a Mavericks view model, and the two callbacks
 * let the caller handle back navigation and the steps after clearing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(
    onUpClick: () -> Unit,
    onClearClick: () -> Unit,
    modifier: Modifier = Modifier,
    model: DeveloperViewModel = mavericksViewModel(),
) {
    // Because the state is collected as Compose state, any change in the view model's state
    // redraws this screen.
    val state by model.collectAsState()
    val context = LocalContext.current

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Developer Mode") },
                navigationIcon = { IconButton(onClick = onUpClick) { Icon(Icons.Filled.ArrowBack, null) } },
            )
        },
    ) { paddingValues ->
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(paddingValues)
                .imePadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "\"With great power comes great responsibility\"",
                fontStyle = FontStyle.Italic,
            )

            // The card appears only when both the check result and its license are non-null, so
            // nothing is shown before the first successful registration check.
            state.check?.license?.also { LicenseCard(it) }

            // The button stays disabled while a registration check is loading, so a second tap
            // cannot start an overlapping check.
            OutlinedButton(
                enabled = state.checkRegistrationCall !is Loading,
                onClick = model::checkRegistration,
            ) { Text("Check registration") }

            // The card receives the state and a callback but not the model, so it can be previewed
            // or reused with any values.
            ProtectionCard(
                protectionState = state.protectionState,
                onVerifyProtectionClick = model::verifyProtection,
                verifyProtectionCall = state.verifyProtectionCall,
            )

            OutlinedButton(onClick = {
                try {
                    // Starting the system settings activity can throw if no activity handles the
                    // intent. The exception is logged instead of crashing the screen.
                    context.startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }) { Text("Open Settings") }

            // Never true, so the DNS lookup card stays hidden
            if ("".isNotEmpty()) {
                DnsLookupCard(
                    platformAddresses = state.platformAddresses,
                    dohAddresses = state.dohAddresses,
                    resolveHostname = model::resolve,
                )
            }

            // model.clear() only starts the clear, and onClearClick runs right after without
            // waiting for clearDeviceCall to finish. The button stays disabled while
            // clearDeviceCall is loading.
            OutlinedButton(
                enabled = state.clearDeviceCall !is Loading,
                onClick = {
                    model.clear()
                    onClearClick()
                },
            ) { Text("Clear registration") }
        }
    }
}

@Composable
fun LicenseCard(license: License, modifier: Modifier = Modifier) {
    // Prints the license with its toString, so whatever that method returns is shown as-is.
    ElevatedCard(modifier = modifier) {
        ListItem(
            headlineContent = { Text("License") },
            supportingContent = { Text("$license") }
        )
    }
}

/**
 * Shows the protection state, a Verify button with the result of the last check, and either a
 * start or a stop control depending on the state.
 */
@Composable
fun ProtectionCard(
    protectionState: Protection.State,
    onVerifyProtectionClick: () -> Unit,
    verifyProtectionCall: Async<Boolean>,
    modifier: Modifier = Modifier,
) {
    ElevatedCard(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Protection: $protectionState", style = MaterialTheme.typography.titleLarge)

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(onClick = onVerifyProtectionClick) { Text("Verify") }
                // Uninitialized draws nothing next to Verify. A failure with a null message shows
                // empty text.
                when (verifyProtectionCall) {
                    is Loading -> CircularProgressIndicator()
                    is Fail -> Text(verifyProtectionCall.error.message ?: "")
                    is Success -> Text(if (verifyProtectionCall()) "OK" else "Failed")
                    // Success is invoked to get its Boolean value: true shows "OK" and false shows
                    // "Failed".
                    Uninitialized -> {}
                }
            }

            when (protectionState) {
                // Inactive, Starting and any Error all offer the launcher, so after an error the
                // user can retry starting the VPN from here.
                Protection.State.Inactive, Protection.State.Starting, is Protection.State.Error -> {
                    ProtectionLauncher {
                        ProtectionLauncherContent(protectionState)
                    }
                }

                // Only in the Active state is the stop button shown, and it calls the service's
                // static shutdown directly instead of going through the view model.
                Protection.State.Active -> {
                    OutlinedButton(
                        onClick = {
                            ProtectionVpnService.shutdown()
                        },
                        enabled = true,
                    ) { Text("Stop VPN") }
                }
            }
        }
    }
}

/**
 * The Start VPN button; it waits while protection is starting.
 */
@Composable
fun ProtectionLauncherScope.ProtectionLauncherContent(protectionState: Protection.State) {
    // startProtection comes from the ProtectionLauncherScope receiver, so this button only works
    // inside a ProtectionLauncher block like the one in ProtectionCard.
    Button(
        onClick = { startProtection() },
        enabled = protectionState !is Protection.State.Starting,
    ) { Text("Start VPN") }
}

/**
 * Lets the user enter a hostname and resolve it through the supplied callback, then shows the
 * platform and DoH address lists side by side.
 */
@Composable
private fun DnsLookupCard(
    platformAddresses: List<String>?,
    dohAddresses: List<String>?,
    resolveHostname: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = FocusRequester()
    // Both lists are sorted before comparing, so the order of the addresses does not matter. For
    // example, ["b","a"] and ["a","b"] count as a match. If both are null they also compare equal,
    // but the verdict is only shown when both are present.
    val addressesMatch =
        platformAddresses?.sorted() == dohAddresses?.sorted()
    ElevatedCard(modifier = modifier) {
        // The hostname is remembered inside the card, so typing survives recomposition, and it
        // starts from a fixed default.
        var hostname by remember { mutableStateOf("dns-test.example") }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                Text("DNS lookup", style = MaterialTheme.typography.titleLarge)

                // The match text is shown only after both lookups have produced a list; until then
                // only the title appears.
                if (dohAddresses != null && platformAddresses != null) {
                    Text(
                        if (addressesMatch) ": matches" else ": does do NOT match",
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // onAny means any keyboard action, such as Done, Go or Search, resolves the same
                // way as the send button. It first clears focus and hides the keyboard.
                OutlinedTextField(
                    modifier = Modifier.focusRequester(focusRequester),
                    value = hostname,
                    onValueChange = { hostname = it },
                    keyboardActions = KeyboardActions(
                        onAny = {
                            focusRequester.freeFocus()
                            keyboardController?.hide()
                            resolveHostname(hostname)
                        }
                    ),
                    singleLine = true,
                )
                // Repeats the keyboard action's steps so that tapping the icon and pressing the
                // keyboard action behave the same.
                IconButton(onClick = {
                    focusRequester.freeFocus()
                    keyboardController?.hide()
                    resolveHostname(hostname)
                }
                ) {
                    Icon(Icons.Filled.Send, null)
                }
            }
            ResolveResult("Platform", platformAddresses)
            ResolveResult("DoH", dohAddresses)
        }
    }
}

/**
 * Shows a title with the address list printed underneath in a small monospace font.
 */
@Composable
fun ResolveResult(title: String, list: List<String>?, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // A null list prints "-", while an empty list prints empty text. For example, ["a","b"] is
        // shown on two lines.
        Text(list?.joinToString("\n") ?: "-", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}
