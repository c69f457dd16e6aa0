/*
 * Converts Dp to sp with the composition's current density, so it is callable only from
 * composables.
 */
package com.jallerex.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

@Composable
fun Dp.toSp(): TextUnit {
    return with(LocalDensity.current) { toSp() }
}
