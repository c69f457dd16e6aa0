/*
 * Renders the protection status screen. ProtectionScreen collects ProtectionViewModel state and
 * passes it, along with a PIN-based disable callback, to the stateless ProtectionUi. ProtectionUi
 * chooses a status icon and a body from clientState first; only for ClientState.Normal does it
 * fall through to the protection state. All of this sits inside a FlashScaffold that supplies the
 * error snackbar host. Starting protection goes through ProtectionLauncher scopes, whose content
 * can call startProtection. Disabling goes through a PIN dialog, whose result returns as
 * state.disableCall and drives the snackbars.
 */
package com.jallerex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import com.airbnb.mvrx.Loading
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksActivityViewModel
import com.jallerex.client.ClientState
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionLauncher
import com.jallerex.ui.ErrorSnackbar
import com.jallerex.ui.FlashButton
import com.jallerex.ui.FlashScaffold
import com.jallerex.ui.PinDialog
import com.jallerex.ui.whiteLabelLogo
import kotlinx.coroutines.delay

@Composable
fun ProtectionScreen(
    onInfoClick: () -> Unit,
    modifier: Modifier = Modifier,
    model: ProtectionViewModel = mavericksActivityViewModel(),
) {
    val state by model.collectAsState()
    // Keying remember on model keeps the same lambda instance across recompositions while the view
    // model stays the same, so ProtectionUi receives a stable callback.
    val onDisableProtectionClick = remember(model) {
        { pin: Int -> model.disableProtection(pin) }
    }
    ProtectionUi(state, onInfoClick, onDisableProtectionClick, modifier)
}

@Composable
fun ProtectionUi(
    state: ProtectionUiState,
    onInfoClick: () -> Unit,
    onDisableProtectionClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, unlike
    // plain remember.
    var showPinDialog by rememberSaveable { mutableStateOf(false) }

    FlashScaffold(
        logo = whiteLabelLogo(state.whiteLabel),
        icon = when (state.clientState) {
            is ClientState.OfficeStandup -> painterResource(R.drawable.status_office_standup)
            ClientState.LicenseInvalid -> painterResource(R.drawable.status_warning)
            is ClientState.Locked -> painterResource(R.drawable.status_warning)
            // While clientState is null, the scaffold gets no icon, and the body below also
            // renders nothing.
            null -> null
            // Only the Normal client state defers to the protection state. Starting yields no icon
            // because its body shows a progress indicator instead.
            ClientState.Normal -> when (state.protection) {
                is Protection.State.Inactive -> painterResource(R.drawable.status_protection_inactive)
                is Protection.State.Active -> painterResource(R.drawable.status_protection_active)
                is Protection.State.Error -> painterResource(R.drawable.status_warning)
                is Protection.State.Starting -> null
            }
        },
        onInfoClick = onInfoClick,
        modifier = modifier,
    ) { _, errorSnackbarHostState ->
        // Starts protection automatically once the VPN turns out to be not yet configured
        ProtectionLauncher {
            // The effect restarts only when vpnConfigured changes, and only an explicit false
            // starts protection, so null does not. If the value changes during the 500 ms delay,
            // the coroutine is cancelled and startProtection is skipped.
            LaunchedEffect(state.vpnConfigured) {
                if (state.vpnConfigured == false) {
                    delay(500)
                    startProtection()
                }
            }
        }
        when (val clientState = state.clientState) {
            is ClientState.OfficeStandup -> TitleAndText(
                title = stringResource(R.string.status_office_standup_title),
                text = stringResource(R.string.status_office_standup_text),
            )
            ClientState.LicenseInvalid -> TitleAndText(
                title = stringResource(R.string.status_license_invalid_title),
                text = stringResource(R.string.status_license_invalid_text),
            )
            is ClientState.Locked -> TitleAndText(
                title = stringResource(R.string.status_locked_title),
                text = clientState.message,
            )
            null -> Unit
            // Inactive and Error both offer the same start button text, and Error also shows the
            // protection's own message.
            ClientState.Normal -> when (val protection = state.protection) {
                is Protection.State.Inactive -> ProtectionLauncher {
                    FlashButton(
                        text = stringResource(R.string.status_protection_inactive_button),
                        onClick = { startProtection() },
                        modifier = Modifier
                            .padding(top = 32.dp),
                    )
                }
                is Protection.State.Active -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TitleAndText(
                        title = stringResource(R.string.status_protection_active_title),
                        text = stringResource(R.string.status_protection_active_text),
                    )
                    // The button is disabled while the disable call is Loading, so a second PIN
                    // cannot be submitted before the first request completes.
                    OutlinedButton(
                        onClick = { showPinDialog = true },
                        modifier = Modifier
                            .padding(top = 32.dp)
                            .alpha(0.7f),
                        enabled = state.disableCall !is Loading,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Black),
                    ) {
                        Text(stringResource(R.string.status_protection_active_disable_button))
                    }
                }
                is Protection.State.Error -> ProtectionLauncher {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        TitleAndText(
                            title = stringResource(R.string.status_protection_error_title),
                            text = protection.message,
                        )
                        FlashButton(
                            text = stringResource(R.string.status_protection_inactive_button),
                            onClick = { startProtection() },
                            modifier = Modifier
                                .padding(top = 32.dp),
                        )
                    }
                }
                is Protection.State.Starting -> ProtectionLauncher {
                    CircularProgressIndicator()
                }
            }
        }
        // Entering a PIN closes the dialog before invoking the callback. Dismissing only closes
        // it, without sending anything.
        if (showPinDialog) {
            PinDialog(
                onDismissRequest = { showPinDialog = false },
                onPinEntered = {
                    showPinDialog = false
                    onDisableProtectionClick(it)
                },
            )
        }
        // disableCall carries the outcome of the disable request. ErrorSnackbar receives the whole
        // async value, while the effect below handles only a successful response.
        val disableCall = state.disableCall
        ErrorSnackbar(errorSnackbarHostState, disableCall)
        // The string is resolved here because stringResource is composable and cannot be called
        // inside the LaunchedEffect coroutine.
        val invalidPinMessage = stringResource(id = R.string.error_invalid_pin)
        // Keying on disableCall shows the snackbar once per new result rather than on every
        // recomposition.
        LaunchedEffect(disableCall) {
            // Invoking a Success returns its value. A false value means the request completed but
            // the PIN was rejected, for example a wrong PIN gives Success(false) and shows the
            // invalid-PIN snackbar.
            if (disableCall is Success && !disableCall()) {
                errorSnackbarHostState.showSnackbar(invalidPinMessage)
            }
        }
    }
}

@Composable
fun TitleAndText(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies to the wrapping column. Both texts are centered, and the title
    // uses the theme's titleLarge style.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = text,
            textAlign = TextAlign.Center,
        )
    }
}
