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
import kotlinx.coroutines.delay

@Composable
fun InitializingScreen(modifier: Modifier = Modifier) {
    var showloading by remember { mutableStateOf(false) }
    // A constant key makes the effect run once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(true) {
        // A quick initialization never shows the spinner; only waits longer than 500 ms reveal it,
        // avoiding a brief flash.
        delay(500) // Initially show nothing, then a loading progress indicator
        showloading = true
    }
    AnimatedVisibility(visible = showloading, modifier = modifier, enter = fadeIn()) {
        CircularProgressIndicator(Modifier.padding(48.dp))
    }
}
