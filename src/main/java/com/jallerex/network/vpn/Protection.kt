package com.jallerex.network.vpn

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import timber.log.Timber

// Holds and publishes the current protection state.
object Protection {
	/**
	 * Starts as Inactive, so observers see a state before any setState call.
	 */
	private val stateFlow = MutableStateFlow<State>(State.Inactive)

	fun observeState(): StateFlow<State> = stateFlow

	fun setState(state: State) {
		Timber.d("New protection state = $state")
		// StateFlow drops a value equal to the current one, so setting the same state twice
		// notifies collectors once.
		stateFlow.value = state
	}

	sealed class State {
		data object Inactive : State()
		data object Starting : State()
		data object Active : State()
		/**
		 * A data class, so two errors with the same message count as equal and the second is not
		 * re-emitted.
		 */
		data class Error(val message: String) : State()
	}

	/**
	 * Tries to resolve a known host on the IO dispatcher.
	 * True means it resolved to at least one address. False means it resolved to nothing
	 * or the lookup failed (the error is logged).
	 */
	suspend fun verify(): Boolean = withContext(Dispatchers.IO) {
		return@withContext try {
			val addresses = InetAddress.getAllByName("resolve-check.example")
			addresses.isNotEmpty()
		} catch (e: Exception) {
			Timber.e(e)
			false
		}
	}
}
