/*
 * Reads IP packets from a VPN tunnel descriptor in a blocking loop and sends IPv4 UDP packets
 * aimed at the DNS port to the DoH resolver. Each answer is written back into the same descriptor.
 * Other versions, protocols and ports are only logged. Lookups run concurrently on IO coroutines,
 * so answers may be written in any order, and writes are serialized on the output stream. The loop
 * has no exit of its own and runs until an exception ends it.
 */
package com.jallerex.network.vpn

import android.os.ParcelFileDescriptor

import com.jallerex.network.IpPacket
import com.jallerex.network.UdpDatagram

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

@OptIn(ExperimentalStdlibApi::class)
class PacketProcessor(
    private val coroutineScope: CoroutineScope,
    private val dohResolver: DohResolver
) {

    fun processPackets(descriptor: ParcelFileDescriptor) {
        val fileInput = FileInputStream(descriptor.fileDescriptor)
        val fileOutput = FileOutputStream(descriptor.fileDescriptor)
        val packet = ByteArray(1024)
        try {
            while (true) {
                // Blocks until the tunnel delivers a packet.
                val readLength = fileInput.read(packet)
                Timber.d("Read $readLength bytes: ${packet.toHexString(0, readLength)}")
                // The copy is needed because the next read overwrites the buffer while this
                // packet's lookup may still be running.
                val ipPacket = IpPacket(packet.copyOfRange(0, readLength))
                when (ipPacket.version) {
                    IpPacket.VERSION_IPV4 -> {
                        when (ipPacket.protocol) {
                            IpPacket.PROTOCOL_UDP -> {
                                when (val destinationPort = ipPacket.ipPayload.dstPort) {
                                    UdpDatagram.PORT_DNS -> processDnsRequest(dohResolver, ipPacket, fileOutput)
                                    else -> Timber.w("Ignoring unknown destination port $destinationPort")
                                }
                            }
                            else -> Timber.w("Ignoring unknown IPv4 protocol ${ipPacket.protocol}")
                        }
                    }
                    // IPv6 UDP is only logged, and no DNS answer is sent back for it.
                    IpPacket.VERSION_IPV6 -> {
                        when (ipPacket.protocol) {
                            IpPacket.PROTOCOL_UDP -> {
                                Timber.d("Received IPv6 UPD packet with destination port ${ipPacket.ipPayload.dstPort}")
                            }
                            else -> Timber.w("Ignoring unknown IPv6 protocol ${ipPacket.protocol}")
                        }
                    }
                    else -> Timber.w("Ignoring unknown packet version ${ipPacket.version}")
                }
            }
        } catch (e: Exception) {
            // Every exception is caught here, so the end of the loop is only logged and the call
            // returns normally.
            Timber.e("Stopped processing network packets: ", e)
        }
    }

    /**
     * Returns at once, and the answer is built and written later on an IO coroutine.
     */
    private fun processDnsRequest(
        dohResolver: DohResolver,
        packet: IpPacket,
        output: FileOutputStream
    ) {
        Timber.d("Processing DNS request of ${packet.bytes.size} bytes: ${packet.bytes.toHexString()}")

        // The lookup runs on an IO thread, so the reading thread goes on to the next packet.
        coroutineScope.launch(Dispatchers.IO) {
            // If the DoH call fails, this is the query itself, which is still wrapped and written
            // back.
            val payload = dohResolver.resolve(packet.ipPayload.udpPayload)
            val responsePacket = packet.copyForReturn(payload)
            // Responses from concurrent requests share one output stream, which is closed once
            // protection stops; a response that arrives after that is dropped.
            try {
                synchronized(output) {
                    output.write(responsePacket.bytes)
                    output.flush()
                }
            } catch (e: IOException) {
                Timber.w(e, "Dropped a DNS response")
            }
        }
    }
}
