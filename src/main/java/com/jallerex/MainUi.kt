/*
 * Compose navigation for the app uses one NavHost. Its main route switches between loading,
 * registration and protection based on the three-valued isRegistered, and the info,
 * certificate-install and debug routes are pushed on top of it. Two LaunchedEffects react to state
 * changes: one opens the install-certificate screen and reports it as seen, and the other hands a
 * deep-link Intent to the NavController. InitializingScreen delays its spinner, so a fast startup
 * shows nothing instead of a brief flicker.
 */
package com.jallerex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksActivityViewModel
import kotlinx.coroutines.delay

/**
 * Joins the screens: the main route shows registration or protection as the registration state
 * says, the others are reached from there. MainActivity's MainViewModel holds that state.
 */
@Composable
fun GlobalAppContent(model: MainViewModel = mavericksActivityViewModel()) {
    // Recomposes this content whenever MainUiState changes in the activity-scoped view model.
    val state by model.collectAsState()
    val navController = rememberNavController()
    NavHost(navController, startDestination = Screen.MainScreen.route) {
        composable(Screen.MainScreen.route) {
            val onInfoClick = { navController.navigate(Screen.InfoScreen.route) }
            // A null value means registration is not yet known, so a loading placeholder shows
            // until the state arrives.
            when (state.isRegistered) {
                null -> InitializingScreen()
                false -> RegistrationScreen(onInfoClick)
                true -> ProtectionScreen(onInfoClick)
            }
        }
        composable(Screen.InfoScreen.route) {
            InfoScreen(
                onUpClick = { navController.navigateUp() },
                onDebugClick = { navController.navigate(Screen.DebugScreen.route) },
                onInstallCertClick = { navController.navigate(Screen.InstallCertScreen.route) },
            )
        }
        composable(Screen.InstallCertScreen.route) {
            InstallCertScreen(onUpClick = { navController.navigateUp() })
        }
        composable(Screen.DebugScreen.route) {
            DebugScreen(
                onUpClick = { navController.navigateUp() },
                onClearClick = { navController.popBackStack(Screen.MainScreen.route, inclusive = false) },
            )
        }
    }
    // Shown once after a registration whose certificate must be installed.
    LaunchedEffect(state.isCertInstallNeeded) {
        // The effect re-runs only when this value changes; null and false both skip navigation.
        if (state.isCertInstallNeeded == true) {
            navController.navigate(Screen.InstallCertScreen.route)
            // Reported right after navigating; the effect fires again only if isCertInstallNeeded
            // takes a new value.
            model.writeInstallCertAfterRegistrationSeen()
        }
    }
    LaunchedEffect(state.deepLinkIntent) {
        // Keyed on the Intent, so only a changed Intent value triggers handleDeepLink again.
        state.deepLinkIntent?.let { navController.handleDeepLink(it) }
    }
}

@Composable
fun InitializingScreen(modifier: Modifier = Modifier) {
    var showLoading by remember { mutableStateOf(false) }
    // The constant key runs this once while the screen stays in composition.
    LaunchedEffect(true) {
        delay(500) // Initially show nothing, then a loading progress indicator
        showLoading = true
    }
    // If the state resolves within 500 ms, this screen leaves composition and the spinner never
    // appears.
    AnimatedVisibility(visible = showLoading, modifier = modifier, enter = fadeIn()) {
        CircularProgressIndicator(Modifier.padding(48.dp))
    }
}
