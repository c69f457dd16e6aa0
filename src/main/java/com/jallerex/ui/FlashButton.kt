/*
 * Wraps ElevatedButton with a fixed 4 dp corner shape and elevation; callers set only the
 * container color, enabled state, modifier and click handler.
 */
package com.jallerex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Full-width elevated button with upper-cased, centered text.
@Composable
fun FlashButton(
	text: String,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
	containerColor: Color = MaterialTheme.colorScheme.primary
) {
	// Content stays white whatever containerColor is passed.
	val colors = ButtonDefaults.elevatedButtonColors(
		containerColor = containerColor,
		contentColor = Color.White
	)
	// A width set earlier in the caller's modifier still bounds fillMaxWidth.
	ElevatedButton(
		onClick = onClick,
		modifier = modifier.fillMaxWidth(),
		enabled = enabled,
		shape = RoundedCornerShape(4.dp),
		colors = colors,
		elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 4.dp)
	) {
		// Kotlin's uppercase() does not depend on the device locale.
		Text(text = text.uppercase(), textAlign = TextAlign.Center)
	}
}
