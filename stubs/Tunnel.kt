/*
 * Stand-in for the device's VPN tunnel, which Robolectric lacks: a shadow of
 * VpnService.Builder.establish() that hands back a ParcelFileDescriptor over one end of a loopback
 * socket connection. A run or test writes IPv4 packets into the other end, Tunnel.peer, and reads
 * the replies there. Closing the descriptor shuts the connection, so the app's reads end. The
 * builder's String overloads parse their address as the device does (the JVM has no
 * InetAddress.parseNumericAddress).
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.SocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class Tunnel {

    companion object {
        /**
         * The test's or run's end of the tunnel last established.
         */
        @Volatile
        var peer: Socket? = null

        /**
         * While false, establish() answers null, as it does on a device when the VPN isn't
         * prepared.
         */
        @Volatile
        var available = true
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (!available) return null
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val app = SocketChannel.open(InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort))
            peer = server.accept()
            // The channel's own descriptor: sun.nio.ch keeps it behind getFD().
            val fd = app.javaClass.getMethod("getFD").apply { isAccessible = true }.invoke(app) as FileDescriptor
            // Unlike a device's tun descriptor, this is a byte stream: a read need not return
            // exactly one IP packet.
            return object : ParcelFileDescriptor(fd) {
                override fun close() {
                    app.shutdownInput()
                    app.close()
                }
            }
        }
    }
}
