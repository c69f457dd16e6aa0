/*
 * Runs the VPN as a foreground service and publishes each phase through Protection's state. The
 * companion keeps the running instance, which is how shutdown reaches it. onStartCommand first
 * discards any earlier scope and tunnel. It then starts a notification updater and launches
 * protect. protect reads the stored check's network, builds a tunnel with a single /32 route and
 * hands its descriptor to PacketProcessor, which runs until cancelled. Any failure other than
 * cancellation sets an Error state and calls stop. onDestroy repeats the cleanup, so a stop from
 * the system also closes the tunnel.
 */
package com.jallerex.network.vpn

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.jallerex.NotificationUtil
import com.jallerex.R
import com.jallerex.client.ClientManager
import com.jallerex.client.ClientState
import com.jallerex.client.toClientState
import com.jallerex.util.Store

import java.net.InetAddress

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

/**
 * The local VPN: a tunnel that only DNS enters, whose queries PacketProcessor answers through the
 * check's DoH resolver. Started by the app (or by the system as the always-on VPN) and left through
 * shutdown.
 */
class ProtectionVpnService : VpnService(), KoinComponent {

    companion object {
        /**
         * startForeground and every later notify use this id, so each update replaces the
         * foreground notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * This address is used as the tunnel's own address only when the stored network gives no
         * sourceIp.
         */
        private const val INTERFACE_ADDRESS = "10.111.222.1"
        /**
         * This address is both the tunnel's DNS server and its only route, so only traffic to it
         * enters the tunnel.
         */
        private const val VIRTUAL_DNS_ADDRESS = "10.111.222.53"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var running: ProtectionVpnService? = null

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does before any other work.
            ContextCompat.startForegroundService(context, Intent(context, ProtectionVpnService::class.java))
        }

        /**
         * Closes the tunnel and stops the service; harmless when it is not running.
         */
        fun shutdown() {
            // After stop has run, or when nothing was running at all, the state still becomes
            // Inactive.
            running?.stop()
            Protection.setState(Protection.State.Inactive)
        }
    }

    private val store by inject<Store>()
    private val clientManager by inject<ClientManager>()

    /**
     * This scope is replaced on each start, because a cancelled scope cannot launch anything new.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so that stop and onDestroy can close it; closing the descriptor tears the tunnel down.
     */
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // running is set first, so a shutdown issued while this run is still starting reaches this
        // instance.
        running = this
        Protection.setState(Protection.State.Starting)
        startForeground(NOTIFICATION_ID, notification(null), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)

        // A repeated start cancels the previous run's coroutines and closes its tunnel before
        // building new ones, so two packet loops never run in one service.
        scope.cancel()
        tunnel?.close()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The notification's text follows the protection state and the stored check's client state.
        combine(Protection.observeState(), store.observeCheck().filterNotNull()) { protection, check ->
            NotificationState(protection, check.toClientState())
        }.onEach {
            // If getSystemService returns null, this update is skipped.
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(it))
        }.launchIn(scope)
        // protect runs on the IO scope, so the tunnel setup and the packet loop stay off the main
        // thread.
        scope.launch { protect() }
        // START_STICKY lets the system recreate the service and call onStartCommand again,
        // possibly with a null intent, which this method never reads.
        return START_STICKY
    }

    private suspend fun protect() {
        try {
            // Only the first stored check is read, so a later network change does not rebuild the
            // tunnel. If no check is stored, the exception ends in the Error state.
            val network = store.observeCheck().firstOrNull()?.client?.network
                ?: throw IllegalStateException("No client check stored")
            // Only DNS enters the tunnel: the one route is the virtual DNS server's address.
            val descriptor = Builder()
                .addAddress(network.sourceIp ?: INTERFACE_ADDRESS, 32)
                .addDnsServer(VIRTUAL_DNS_ADDRESS)
                .addRoute(VIRTUAL_DNS_ADDRESS, 32)
                .establish() ?: throw IllegalStateException("The VPN tunnel could not be established")
            // Stored before anything else can fail, so the catch path's stop still closes it.
            tunnel = descriptor
            // The address comes from dohIp when it is given, otherwise from a lookup of dohUrl's
            // host. A dohUrl that cannot be parsed throws here and ends in Error.
            val dohAddress = InetAddress.getByName(network.dohIp ?: network.dohUrl.toHttpUrl().host)
            val processor = PacketProcessor(scope, DohResolver(network.dohUrl, dohAddress, clientManager, scope))
            // Active is set only once the tunnel exists and the resolver is built. processPackets
            // then holds this coroutine until it is cancelled or fails.
            Protection.setState(Protection.State.Active)
            processor.processPackets(descriptor)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, through stop or shutdown, ends the coroutine
            // without reporting an Error.
            throw e
        } catch (e: Exception) {
            Timber.e(e)
            Protection.setState(Protection.State.Error(e.message ?: e.toString()))
            stop()
        }
    }

    /**
     * The coroutines are cancelled first so the packet loop ends; then the tunnel is closed and
     * the foreground notification removed before the service stops itself.
     */
    private fun stop() {
        scope.cancel()
        tunnel?.close()
        tunnel = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // running is cleared only if it still refers to this instance, so a newer instance's
        // reference is kept.
        if (running == this) running = null
        scope.cancel()
        tunnel?.close()
        super.onDestroy()
    }

    /**
     * The channel depends on isAlwaysOn, which is true when the system started this service as the
     * always-on VPN. A null state shows the starting text.
     */
    private fun notification(state: NotificationState?): Notification =
        NotificationCompat.Builder(this, if (isAlwaysOn()) NotificationUtil.CHANNEL_ALWAYS_ON else NotificationUtil.CHANNEL_VPN)
            .setSmallIcon(R.drawable.status_protection_active)
            .setContentTitle(getString(state?.textId() ?: R.string.notification_protection_starting))
            .setOngoing(true)
            .build()

    /**
     * A client state other than Normal picks its own title whatever the tunnel is doing. Under
     * Normal, only Active and Error have their own titles, and every other protection state shows
     * the starting text.
     */
    private fun NotificationState.textId() = when (clientState) {
        ClientState.LicenseInvalid -> R.string.status_license_invalid_title
        is ClientState.Locked -> R.string.status_locked_title
        ClientState.OfficeStandup -> R.string.status_office_standup_title
        ClientState.Normal -> when (protectionState) {
            Protection.State.Active -> R.string.status_protection_active_title
            is Protection.State.Error -> R.string.status_protection_error_title
            else -> R.string.notification_protection_starting
        }
    }
}
