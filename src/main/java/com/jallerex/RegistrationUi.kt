/*
 * Shows a registration form and sends the entered profile key and device name to the view model's
 * register call. RegistrationScreen collects the view model's state and passes it, along with
 * viewModel::register, to RegistrationUi. RegistrationUi keeps both field values in
 * rememberSaveable state, so they survive configuration changes. They are read only when the
 * register button is pressed. The register call's async state disables the button while it is
 * Loading and goes to ErrorSnackbar.
 */
package com.jallerex

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.airbnb.mvrx.Loading
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.jallerex.app.Flavor
import com.jallerex.ui.ErrorSnackbar
import com.jallerex.ui.FlashButton
import com.jallerex.ui.FlashScaffold
import com.jallerex.ui.whiteLabelLogo
import com.jallerex.util.openUrl

/**
 * Binds the stateless RegistrationUi to a Mavericks view model, which mavericksViewModel()
 * supplies unless the caller passes one.
 */
@Composable
fun RegistrationScreen(
    onInfoClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RegistrationViewModel = mavericksViewModel(),
) {
    // Delegated collection recomposes this screen whenever the view model emits a new
    // RegistrationUiState.
    val state by viewModel.collectAsState()
    // RegistrationUi receives only state and callbacks, so it can be driven without a view model.
    RegistrationUi(
        state = state,
        onRegisterClick = viewModel::register,
        onInfoClick = onInfoClick,
        modifier = modifier,
    )
}

@Composable
fun RegistrationUi(
    state: RegistrationUiState,
    onRegisterClick: (String, String) -> Unit,
    onInfoClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both values live only in this composable and reach the view model only through
    // onRegisterClick.
    val profileKey = rememberSaveable { mutableStateOf("") }
    val deviceName = rememberSaveable { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // The content lambda gets two values from the scaffold; only the snackbar host state is used,
    // by ErrorSnackbar at the end.
    FlashScaffold(
        logo = whiteLabelLogo(null),
        icon = painterResource(R.drawable.status_unregistered),
        onInfoClick = onInfoClick,
        modifier = modifier,
    ) { _, errorSnackbarHostState ->
        Text(
            text = stringResource(R.string.registration_title),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .padding(bottom = 16.dp)
                .pointerInput(null) {
                    // Hidden gesture on the title that fills in the flavor's default credentials
                    detectTapGestures(onLongPress = {
                        profileKey.value = Flavor.defaultCredentials.profileKey
                        deviceName.value = Flavor.defaultCredentials.clientName
                    })
                },
            textAlign = TextAlign.Center,
        )

        // Every edit is uppercased, so typing "ab12" stores "AB12". The long-press fill above
        // writes the default key as it is, without this step.
        OutlinedTextField(
            value = profileKey.value,
            onValueChange = { profileKey.value = it.uppercase() },
            label = { Text(stringResource(R.string.registration_profile_key)) },
            singleLine = true, enabled = true, readOnly = false,
            keyboardOptions = KeyboardOptions.Default.copy(
                autoCorrectEnabled = false, imeAction = ImeAction.Next
            ),
            modifier = Modifier.fillMaxWidth(),
        )

        // Resolved here because stringResource is composable and cannot be called inside the
        // onClick lambda.
        val urlRegistrationFindKey = stringResource(R.string.url_registration_find_key)
        TextButton(
            onClick = { context.openUrl(urlRegistrationFindKey) },
            modifier = Modifier.align(Alignment.Start),
            enabled = true,
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)
        ) {
            Text(stringResource(R.string.registration_find_key))
        }

        // The device name is stored exactly as typed. The button's enabled check ignores it, so a
        // blank name can still be submitted.
        OutlinedTextField(
            value = deviceName.value,
            onValueChange = { deviceName.value = it },
            label = { Text(stringResource(R.string.registration_device_name)) },
            singleLine = true, enabled = true, readOnly = false,
            keyboardOptions = KeyboardOptions.Default.copy(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done
            ),
            modifier = Modifier.fillMaxWidth(),
        )

        // Hides the keyboard first, then passes the current field values. The button stays
        // disabled while the key is blank or whitespace only, or while a previous register call is
        // Loading, which blocks duplicate submissions.
        FlashButton(
            text = stringResource(R.string.registration_button_register),
            onClick = {
                keyboardController?.hide()
                onRegisterClick(profileKey.value, deviceName.value)
            },
            modifier = Modifier.padding(top = 16.dp),
            enabled = !(
                    profileKey.value.isBlank()
                            || state.registerCall is Loading),
        )

        // Gives the register call's async state and the scaffold's snackbar host to ErrorSnackbar.
        ErrorSnackbar(errorSnackbarHostState, state.registerCall)
    }
}
