/*
 * Keeps a client's registration with the backend and its server-reported state in sync, and starts
 * or stops the protection VPN as that state changes. Registration and check results are written to
 * the Store and read back as flows. A check runs on startup when the client is already registered,
 * after each registration, through checkWhenExpired, and from a periodic WorkManager job that
 * exists only while the VPN is configured. An atomic flag makes concurrent check calls collapse
 * into one.
 */
package com.jallerex.client

import android.content.Context
import android.os.SystemClock

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.jallerex.api.Api
import com.jallerex.api.AuthorizationRequest
import com.jallerex.api.CheckRequest
import com.jallerex.api.RegistrationRequest
import com.jallerex.network.vpn.ProtectionVpnService
import com.jallerex.util.Store

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import retrofit2.HttpException

import timber.log.Timber

class ClientManager(
    private val context: Context,
    private val store: Store,
    private val api: Api,
) {

    /**
     * Starting at Long.MIN_VALUE makes the first checkWhenExpired always run: adding 300,000 to it
     * stays far below any elapsedRealtime value and does not overflow.
     */
    private val latestServerCheck = MutableStateFlow(Long.MIN_VALUE)
    private val checkExpiredMillis = 5 * 60 * 1_000 // 5 minutes

    /**
     * Set while a check is running, so overlapping callers return at once instead of waiting.
     */
    private val checking = AtomicBoolean(false)

    init {
        Timber.d("Initializing ${ClientManager::class.simpleName}")

        // Reads only the first registration value, so this startup check runs at most once per
        // ClientManager instance.
        GlobalScope.launch { if (observeIsRegistered().firstOrNull() == true) checkWhenExpired() }

        // Each change of the VPN-configured flag enqueues or cancels the periodic background
        // check.
        store.observeVpnConfigured()
            .onEach { vpnConfigured ->
                if (vpnConfigured) enqueuePeriodicCheck() else cancelPeriodicCheck()
            }
            .launchIn(GlobalScope)
    }

    fun observeIsRegistered() = store.observeRegistration().map { it != null }

    fun observeIsCertInstallNeeded(): Flow<Boolean> =
        combine(
            store.observeRegistration(),
            store.observeInstallCertAfterRegistrationSeen()
        ) { registration, installCertAfterRegistrationSeen ->
            registration?.client?.sslCertificate?.install == true && installCertAfterRegistrationSeen.not()
        }.distinctUntilChanged()

    suspend fun register(profileKey: String, clientName: String) {
        Timber.d("Registering client...")
        val response = api.register(body = RegistrationRequest(profileKey, clientName))
        // The registration is stored before check runs, because check calls the API as this
        // client.
        store.writeRegistration(response.content)
        check()
    }

    suspend fun check() {
        // A caller that loses this race returns without seeing the running check's result or
        // error.
        if (checking.compareAndSet(false, true).not()) {
            Timber.d("Ignoring check request because it's already running")
            return
        }

        try {
            Timber.d("Checking client...")
            // The previous state is read before writeCheck overwrites it, so the transition can be
            // compared.
            val prevCheck = store.observeCheck().firstOrNull()
            val prevState = prevCheck?.toClientState()

            val response = api.check(body = CheckRequest())
            store.writeCheck(response.content)
            latestServerCheck.value = SystemClock.elapsedRealtime()

            val newState = response.content.toClientState()

            // A missing previous check counts as not Normal, so a first check that reports Normal
            // starts the VPN.
            if (store.observeVpnConfigured().firstOrNull() == true) {
                if (prevState is ClientState.Normal && newState !is ClientState.Normal) {
                    Timber.d("Shutting down VPN because state changed from $prevState to $newState")
                    ProtectionVpnService.shutdown()
                } else if (prevState !is ClientState.Normal && newState is ClientState.Normal) {
                    Timber.d("Starting VPN because state changed from $prevState to $newState")
                    ProtectionVpnService.start(context)
                }
            }
        } catch (ex: HttpException) {
            Timber.e(ex)
            // A 401 is handled by wiping local data and returning normally; every other failure is
            // rethrown to the caller.
            if (ex.code() == Api.CODE_401_UNAUTHORIZED) {
                Timber.w("Client registration was not found (code=${ex.code()})")
                clear()
            } else {
                throw ex
            }
        } catch (ex: Exception) {
            Timber.e(ex)
            throw ex
        } finally {
            // Cleared in finally so a failed check does not block later ones.
            checking.set(false)
        }
    }

    suspend fun checkWhenExpired() {
        // Example: last check at 1,000,000 ms means a new check runs only once elapsedRealtime
        // passes 1,300,000 ms.
        if (latestServerCheck.value + checkExpiredMillis < SystemClock.elapsedRealtime()) {
            try {
                check()
            } catch (ex: Exception) {
                // Failures are only logged, so startup callers never see an exception.
                Timber.e(ex)
            }
        }
    }

    suspend fun disable(pin: Int): Boolean {
        Timber.d("Validating pin to disable protection...")
        val response = api.authorize(body = AuthorizationRequest(pin = pin))

        // The VPN is shut down only when the server authorizes the pin; the result is returned
        // either way.
        if (response.content.authorized) {
            ProtectionVpnService.shutdown()
        }

        return response.content.authorized
    }

    suspend fun clear() {
        Timber.d("Clearing client...")
        // The VPN is stopped before the Store is wiped.
        ProtectionVpnService.shutdown()
        store.clear()
    }

    private fun enqueuePeriodicCheck() {
        Timber.d("Enqueueing periodic check every 15 minutes")

        val constrains = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Runs every 15 minutes within a 10-minute flex window, only on a connected network, first
        // after a 5-minute delay; KEEP leaves an already queued job untouched.
        val work = PeriodicWorkRequest.Builder(BackgroundCheckWorker::class.java, 15, TimeUnit.MINUTES, 10, TimeUnit.MINUTES)
            .setConstraints(constrains)
            .setInitialDelay(5, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(BackgroundCheckWorker.NAME, ExistingPeriodicWorkPolicy.KEEP, work)
    }

    private fun cancelPeriodicCheck() {
        Timber.d("Canceling periodic check")
        WorkManager.getInstance(context).cancelUniqueWork(BackgroundCheckWorker.NAME)
    }

    class BackgroundCheckWorker(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams), KoinComponent {

        companion object {
            const val NAME = "BACKGROUND_CHECK"
        }

        /**
         * Resolved through Koin, so the worker shares the app's ClientManager and its checking
         * flag.
         */
        private val clientManager by inject<ClientManager>()

        override suspend fun doWork(): Result {
            Timber.d("Background sync with backend started")
            return try {
                clientManager.check()
                Result.success()
            } catch (ex: Exception) {
                Timber.e(ex)
                // Any exception, including one rethrown by check, ends this run as failed.
                Result.failure()
            }
        }
    }
}
