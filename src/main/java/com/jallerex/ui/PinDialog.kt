/*
 * Shows a modal dialog that collects a numeric PIN and reports it as an Int once enough digits are
 * typed. One string state drives everything: the text field's filter writes it, a row of boxes
 * draws one character per position from it, and an effect keyed on it fires the callback when the
 * string reaches pinLength. A shared FocusRequester links the field to a one-time effect that
 * focuses it when the dialog opens. Dismissal is passed straight to onDismissRequest.
 */
package com.jallerex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallerex.R
import com.jallerex.app.Flavor
import com.jallerex.OpenSansFontFamily
import com.jallerex.util.toSp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * pinLength sets both the maximum number of digits kept and the number of boxes drawn. The pin is
 * never cleared here, so if the dialog stays open and the user deletes and retypes a digit,
 * onPinEntered is called again.
 */
@Composable
fun PinDialog(
    onDismissRequest: () -> Unit,
    onPinEntered: (Int) -> Unit,
    modifier: Modifier = Modifier,
    pinLength: Int = 6
) {
    // rememberSaveable keeps the typed digits across configuration changes. Because the field's
    // filter keeps only digits, this string is always digits only, with at most pinLength of them.
    var pin by rememberSaveable { mutableStateOf("") }
    // The same requester is attached to the text field and used by the effect at the end of the
    // card, so both must refer to this single remembered instance.
    val requester = remember { FocusRequester() }
    BasicAlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = modifier
    ) {
        Card {
            // Keyed on pin, this effect restarts on every edit, but only a full-length pin starts
            // the delayed callback.
            LaunchedEffect(pin) {
                if (pin.length == pinLength)
                    launch {
                        // The short pause lets the last digit render in its box before the
                        // callback fires. The launch uses this effect's scope, so changing the pin
                        // during the pause cancels the pending callback.
                        delay(200)
                        // Leading zeros are lost in the conversion, so a pin of "004213" is
                        // reported as 4213.
                        onPinEntered(pin.toInt())
                    }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = stringResource(R.string.disable_dialog_title),
                    modifier = Modifier.pointerInput(null) {
                        // Tapping the title to fill in the default PIN is disabled
                        if (false) detectTapGestures(onTap = { pin = Flavor.defaultCredentials.pin })
                    },
                    style = MaterialTheme.typography.titleLarge
                )
                // The decoration box never calls the inner text field it is given, so the raw text
                // is not drawn. The digits appear only through the boxes below.
                BasicTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { c -> c.isDigit() }.take(pinLength) },
                    modifier = Modifier.focusRequester(requester),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    decorationBox = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Only the box whose index equals pin.length gets the full-alpha
                            // border, which marks the next empty slot. With pin "12", box 2 (the
                            // third one) is highlighted. Once the pin is full, no index matches,
                            // so every border stays faded.
                            repeat(pinLength) { index ->
                                BoxWithConstraints(
                                    modifier = Modifier
                                        .widthIn(24.dp, 40.dp)
                                        .weight(1f, false)
                                        .aspectRatio(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .border(
                                            BorderStroke(
                                                2.dp,
                                                MaterialTheme.colorScheme.primary.copy(alpha = if (index != pin.length) 0.3f else 1f)
                                            ),
                                            RoundedCornerShape(8.dp)
                                        )
                                        .padding(horizontal = 5.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The box is square and 24 to 40 dp wide, and the horizontal
                                    // padding does not change its height. The glyph is therefore
                                    // sized to 70% of that height, so a 40 dp box gets 28 dp text.
                                    Text(
                                        text = pin.getOrNull(index)?.toString() ?: "",
                                        textAlign = TextAlign.Center,
                                        style = TextStyle(
                                            fontSize = maxHeight.toSp() * 0.7f,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = OpenSansFontFamily,
                                        )
                                    )
                                }
                            }
                        }
                    }
                )
            }
            // Runs once when the card first enters composition and focuses the field, so typing
            // can start without tapping it first.
            LaunchedEffect(Unit) { requester.requestFocus() }
        }
    }
}
