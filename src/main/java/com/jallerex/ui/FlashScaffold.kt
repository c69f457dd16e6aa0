/*
 * Builds a full-screen page on a Material3 Scaffold whose body is one vertically scrolling column.
 * The column holds a logo, an icon that crossfades when it changes, the caller's content in a
 * narrower inner column, and an optional white info button. Two snackbar hosts share the
 * Scaffold's snackbar slot: one is styled teal for normal messages and one red for errors. Their
 * states are remembered here and passed to the content lambda, so callers show a message by
 * calling showSnackbar on the matching state.
 */
package com.jallerex.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.jallerex.R

/**
 * Container colour of the normal snackbar; its white text stays readable on it.
 */
val flashTeal = Color(0xFF00796B)

/**
 * Scaffold with the Flash Start layout: a logo, a crossfading icon, a content column and an
 * optional info button. The content receives a normal and an error snackbar host state.
 */
@Composable
fun FlashScaffold(
    logo: Any,
    icon: Painter?,
    onInfoClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    topBar: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.(
        normalSnackbarHostState: SnackbarHostState,
        errorSnackbarHostState: SnackbarHostState
    ) -> Unit
) {
    // Remembered so that both hosts keep their queued and visible snackbars across recompositions;
    // creating a new state on each pass would drop any message being shown.
    val normalSnackbarHostState = remember { SnackbarHostState() }
    val errorSnackbarHostState = remember { SnackbarHostState() }
    // Both SnackbarHost calls sit in the one snackbarHost slot, and each host shows only the
    // snackbars sent to its own state, drawn in its own colours.
    Scaffold(
        modifier,
        topBar = topBar ?: {},
        snackbarHost = {
            SnackbarHost(
                normalSnackbarHostState,
                snackbar = { data ->
                    Snackbar(
                        data,
                        containerColor = flashTeal,
                        contentColor = Color.White
                    )
                }
            )
            SnackbarHost(
                errorSnackbarHostState,
                snackbar = { data ->
                    Snackbar(
                        data,
                        containerColor = Color.Red,
                        contentColor = Color.White,
                        actionColor = Color.Blue
                    )
                }
            )
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()) // Allow the column to scroll
                    .padding(paddingValues)
                    .imePadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Box holding the logo image
                Box(
                    modifier = Modifier
                        .padding(top = if(topBar == null){32.dp}else{0.dp})
                        .fillMaxWidth(0.7f)
                        .heightIn(max = 90.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // An Int logo is treated as a drawable resource id, which is what
                    // whiteLabelLogo returns for its fallback; painterResource needs an id, so any
                    // other model goes to AsyncImage.
                    if(logo is Int) {
                        Image(
                            painterResource(logo),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    else {
                        // Coil's AsyncImage resolves any other model type and loads it
                        // asynchronously; both branches fill the same box, which is capped at 90dp
                        // high and 70% of the width.
                        AsyncImage(
                            logo,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    }

                }
                // Crossfade to animate changes of the icon
                Crossfade(
                    targetState = icon,
                    modifier = Modifier
                        .padding(48.dp)
                        .height(90.dp),
                    label = "logo"
                ) {
                    // A null icon leaves this frame empty, so switching to or from null fades the
                    // image in or out while the 90dp slot keeps its height.
                    if (it != null) {
                        Image(
                            it,
                            contentDescription = "Flash UI Logo",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }

                Column(
                    modifier = Modifier.fillMaxWidth(.7f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The caller's content receives both states in this order, normal first and
                    // error second; swapping them would show errors in teal.
                    content(normalSnackbarHostState, errorSnackbarHostState)
                }
                // This weighted spacer takes the height left over after the content, which places
                // the info button after it.
                Spacer(modifier = Modifier.weight(1f))
                // Without a callback no button is composed, so the screen has no empty touch
                // target at the bottom.
                if (onInfoClick != null) {
                    IconButton(onClick = onInfoClick) {
                        Image(
                            painter = painterResource(id = R.drawable.action_bar_info),
                            contentDescription = "Info Icon",
                            colorFilter = ColorFilter.tint(Color.White),
                        )
                    }
                }
            }
        }
    )
}
