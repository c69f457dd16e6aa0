/*
 * Shows a screen that walks the user through installing a certificate, with the white-label logo
 * taken from the state of a Mavericks view model. It has a download button whose result is shown
 * in a snackbar, written install steps, a button that opens system settings and a help link. The
 * system back gesture and the top bar's arrow both call onUpClick. The download runs in a
 * coroutine from a scope tied to this composition, so it stops if the screen leaves composition.
 */
package com.jallerex

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.jallerex.ui.FlashButton
import com.jallerex.ui.FlashScaffold
import com.jallerex.ui.whiteLabelLogo
import com.jallerex.util.openUrl
import kotlinx.coroutines.launch

@Composable
fun InstallCertScreen(
    onUpClick: () -> Unit,
    modifier: Modifier = Modifier,
    model: InstallCertViewModel = mavericksViewModel(),
) {
    // Delegated state recomposes the screen on each view model update, though only whiteLabel is
    // read here.
    val state by model.collectAsState()
    // Sends system back presses to the same callback as the arrow button, so both ways of leaving
    // behave alike.
    BackHandler(onBack = onUpClick)
    FlashScaffold(
        logo = whiteLabelLogo(state.whiteLabel),
        icon = painterResource(R.drawable.status_install_cert),
        null,
        modifier = modifier,
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onUpClick) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.navigate_up)
                        )
                    }
                },
                title = { }
            )
        }
    ) { snackbarHostState, _ ->
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        // The result callback is empty, so nothing the settings screen returns is handled; the
        // launcher only starts it.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.install_cert_title),
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Text(stringResource(R.string.install_cert_intro))
            // Both snackbar texts are resolved here because stringResource is composable and
            // cannot run inside the click handler or coroutine.
            val message = stringResource(R.string.install_cert_message_download_started)
            val error = stringResource(R.string.error_general)
            FlashButton(stringResource(R.string.install_cert_button_download), onClick = {
                scope.launch {
                    // Runs only after downloadCert returns, so the snackbar tells whether the
                    // download was queued rather than racing the call.
                    snackbarHostState.showSnackbar(if (model.downloadCert()) message else error)
                }
            })
            // The inner column aligns the steps to the start, so they read as left-aligned text
            // while the rest stays centered.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.install_cert_steps_title),
                    fontWeight = FontWeight.Bold,
                )
                Text(stringResource(R.string.install_cert_steps_text))
            }
            // Opens the general system settings screen rather than a specific certificate page, so
            // the user follows the listed steps from there.
            FlashButton(stringResource(R.string.install_cert_button_settings), onClick = { launcher.launch(Intent(Settings.ACTION_SETTINGS)) })

            // Resolved during composition for the same reason as the snackbar texts, then captured
            // by the click lambda.
            val url = stringResource(R.string.url_install_cert_help)
            // The lambda passed first is the button's onClick.
            OutlinedButton({ context.openUrl(url) }) {
                Text(stringResource(R.string.install_cert_button_help))
            }
        }
    }
}
