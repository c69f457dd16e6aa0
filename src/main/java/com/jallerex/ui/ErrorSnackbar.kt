/*
 * Shows a failed Async's error as a snackbar, using an ErrorParser from the current Koin scope;
 * other states compose nothing.
 */
package com.jallerex.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.Fail
import com.jallerex.api.ErrorParser
import org.koin.compose.currentKoinScope
import timber.log.Timber

/**
 * Shows a snackbar with the error message when [async] has failed.
 */
@Composable
fun <T> ErrorSnackbar(snackbarHostState: SnackbarHostState, async: Async<out T>) {
	(async as? Fail)?.let {
		val koinScope = currentKoinScope()
		val errorParser = remember(koinScope) { koinScope.get<ErrorParser>() }

		// Keyed only on the host state, so a second Fail shows only if a non-Fail state came in
		// between.
		LaunchedEffect(snackbarHostState) {
			val message = errorParser.getErrorMessage(it.error)
			Timber.d("Showing error message: $message")
			snackbarHostState.showSnackbar(message)
		}
	}
}
