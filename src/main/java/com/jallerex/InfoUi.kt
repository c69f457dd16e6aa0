/*
 * Renders an info screen from InfoViewModel state, collected through Mavericks, inside a Scaffold
 * with an up-navigation top bar and a snackbar host. The client rows appear only when the state
 * carries a registration: client ID, version, release date and root certificate. The app section
 * always appears, with the privacy-policy link, an animated developer-options entry and the
 * build-date row. Up navigation, the certificate install and the debug screen are handed to the
 * caller through callbacks. The developer-options flag is set on the view model after repeated
 * taps on the build-date row, and InfoSection draws the uppercase headers between groups.
 */
package com.jallerex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Subject
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.jallerex.util.openUrl
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat

/**
 * Pattern of the build-date row, for example 2026-12-13 05:20.
 */
private const val DATE_PATTERN = "yyyy-MM-dd HH:mm"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoScreen(
    onUpClick: () -> Unit,
    onDebugClick: () -> Unit,
    onInstallCertClick: () -> Unit,
    modifier: Modifier = Modifier,
    model: InfoViewModel = mavericksViewModel()
) {
    // Each change in the view model state recomposes this screen, and because state is a delegated
    // local, the click handlers below read its current value when they run.
    val state by model.collectAsState()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The host is remembered so the same instance survives recomposition, since it serves both as
    // the Scaffold's snackbar host and as the target of showSnackbar below.
    val snackbarHostState = remember { SnackbarHostState() }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.info_title)) },
                navigationIcon = {
                    IconButton(onClick = onUpClick) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.navigate_up)
                        )
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(contentPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When registration is null the whole client block is skipped, including the
            // certificate row, so the screen then starts with the app section.
            state.registration?.let { registration ->
                InfoSection(title = stringResource(R.string.info_section_client))
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.info_client_id)) },
                    supportingContent = { Text(text = registration.client.id) }
                )
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.info_version_version)) },
                    supportingContent = {
                        Column {
                            Text(text = BuildConfig.VERSION_NAME)
                            // A null updateVersion or releaseDate is formatted as an empty string
                            // rather than the text null.
                            if (state.updateAvailable) {
                                Text(
                                    text = stringResource(
                                        R.string.info_version_update_available,
                                        state.updateVersion.orEmpty(),
                                        state.releaseDate.orEmpty()
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontStyle = FontStyle.Italic
                                )
                            }
                        }
                    }
                )
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.info_version_release_date)) },
                    supportingContent = { Text(text = state.releaseDate.orEmpty()) }
                )
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.info_system_root_cert)) },
                    modifier = Modifier.clickable(onClick = onInstallCertClick),
                    trailingContent = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.List,
                            contentDescription = null
                        )
                    }
                )
            }

            InfoSection(title = stringResource(R.string.info_section_app))
            // stringResource is composable, so the URL is resolved here during composition, and
            // the non-composable click lambda only captures the result.
            val privacyPolicyUrl = stringResource(R.string.url_privacy_policy)
            ListItem(
                headlineContent = { Text(text = stringResource(R.string.title_privacy_policy)) },
                modifier = Modifier.clickable { context.openUrl(privacyPolicyUrl) },
                trailingContent = {
                    Icon(imageVector = Icons.AutoMirrored.Filled.Subject, contentDescription = null)
                }
            )

            // The developer entry slides in or out whenever the flag in state changes, for example
            // right after the seventh tap on the build-date row.
            AnimatedVisibility(state.developerOptionsEnabled) {
                Column {
                    ListItem(
                        headlineContent = { Text(text = stringResource(R.string.info_developer_options)) },
                        modifier = Modifier.clickable { onDebugClick() },
                        trailingContent = {
                            Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        }
                    )
                }
            }

            // The count survives recomposition, but it restarts at zero if the composition is
            // recreated, because plain remember is used.
            var developerOptionsEnablerTapCount by remember { mutableIntStateOf(0) }
            // The message is resolved during composition for the same reason as the privacy-policy
            // URL, since the snackbar is shown from a non-composable click handler.
            val developerMessage = stringResource(R.string.developer_options_message_enabled)

            // The supporting text formats VERSION_BUILD_DATE with SimpleDateFormat's default
            // locale and time zone, so the time shown depends on the device.
            ListItem(
                headlineContent = {
                    Text(text = stringResource(R.string.info_version_build_date))
                },
                modifier = Modifier.clickable {
                    // Taps one to six only raise the count, and the seventh tap makes it 7, which
                    // passes the check and resets it to 0.
                    developerOptionsEnablerTapCount++
                    if (developerOptionsEnablerTapCount > 6) {
                        developerOptionsEnablerTapCount = 0
                        // The flag is checked before the toggle below, so the message appears only
                        // when switching from disabled to enabled, and disabling is silent.
                        if (!state.developerOptionsEnabled) {
                            // developer options is just being enabled
                            coroutineScope.launch {
                                // showSnackbar is a suspend function, so it is launched in the
                                // composition's coroutine scope rather than called in the click
                                // handler.
                                snackbarHostState.showSnackbar(developerMessage)
                            }
                        }
                        // The flag is inverted against the current state, so every further seven
                        // taps switch the options on or off again.
                        model.setDeveloperOptionsEnabled(!state.developerOptionsEnabled)
                    }

                },
                supportingContent = {
                    Text(text = SimpleDateFormat(DATE_PATTERN).format(BuildConfig.VERSION_BUILD_DATE))
                }
            )
        }
    }
}

/**
 * Draws a section title in uppercase at full width, with 16 dp side padding and 12 dp vertical
 * padding, in the theme's primary color and titleMedium style; String.uppercase ignores the device
 * locale.
 */
@Composable
fun InfoSection(
    title: String,
    modifier: Modifier = Modifier
) {
    val upperCaseTitle = title.uppercase()
    Text(
        text = upperCaseTitle,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium
    )
}
