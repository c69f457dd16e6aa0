/*
 * Drives the VPN's DNS path with hand-built packets written into the tunnel, and reads the replies
 * from the same peer connection. packet and query build IPv4/UDP frames that carry dnsjava
 * queries. reply reads exactly one IPv4 packet, using its length field. protect registers, stores
 * a check, starts the service and waits for Active before returning the tunnel's output. The tests
 * check answers and dropped non-DNS traffic, a slow local DoH server, and IpPacket's IPv6 length
 * and checksum handling.
 */
package com.jallerex

import com.jallerex.network.IpPacket
import com.jallerex.network.calculateChecksum
import com.jallerex.network.vpn.Protection
import com.jallerex.network.vpn.ProtectionVpnService
import com.jallerex.api.Check
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import stubs.Tunnel

class DnsTest : AppTest() {

    /**
     * These addresses match the service's interface and virtual DNS addresses, so the packets look
     * as if the device sent them to its DNS server.
     */
    private val device = InetAddress.getByName("10.111.222.1")
    private val dnsServer = InetAddress.getByName("10.111.222.53")

    /**
     * An IPv4 UDP packet from the device's port 40000 to the given port of the tunnel's DNS server.
     */
    private fun packet(payload: ByteArray, port: Int = 53): ByteArray {
        // 0x45 means version 4 with a 20-byte header. Then come the total length (28 plus the
        // payload), id 7, no fragmenting, TTL 64, protocol 17 (UDP) and a zero checksum for now.
        // The UDP part has ports 40000 and the given port, length 8 plus the payload, and a zero
        // checksum. For a 10-byte payload the total is 38 and the UDP length 18.
        val buffer = ByteBuffer.allocate(28 + payload.size)
            .put(0x45).put(0).putShort((28 + payload.size).toShort()).putShort(7).putShort(0)
            .put(64).put(17).putShort(0).put(device.address).put(dnsServer.address)
            .putShort(40000.toShort()).putShort(port.toShort()).putShort((8 + payload.size).toShort()).putShort(0)
            .put(payload)
        val bytes = buffer.array()
        // The result of calculateChecksum(20) goes into bytes 10 and 11, the IPv4 header checksum
        // field, high byte first. The UDP checksum stays zero.
        bytes.calculateChecksum(20).let { bytes[10] = (it shr 8).toByte(); bytes[11] = it.toByte() }
        return bytes
    }

    /**
     * An A/IN query for the absolute name, with the header id set so that replies can be matched
     * to it.
     */
    private fun query(name: String, id: Int) =
        Message.newQuery(Record.newRecord(Name.fromString(name, Name.root), Type.A, DClass.IN))
            .apply { header.id = id }.toWire()

    private fun reply(): IpPacket {
        // Bytes 2 and 3 give the IPv4 total length, read unsigned and big-endian; the rest is then
        // read, so a 60-byte packet is read as 4 + 56. Each call consumes exactly one packet.
        val input = DataInputStream(Tunnel.peer!!.getInputStream())
        val header = ByteArray(4).also { input.readFully(it) }
        val length = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
        return IpPacket(header + ByteArray(length - 4).also { input.readFully(it) })
    }

    private fun protect(check: Check = validCheck()): OutputStream {
        register()
        write(check)
        Robolectric.buildService(ProtectionVpnService::class.java).create().startCommand(0, 1)
        waitFor { Protection.observeState().value == Protection.State.Active }
        // A 10-second soTimeout makes reply fail instead of hanging when no packet comes back.
        return Tunnel.peer!!.apply { soTimeout = 10_000 }.getOutputStream()
    }

    @Test
    fun queriesAreAnsweredThroughTheTunnel() {
        val tunnel = protect()

        // Query id 1, for a name that StandIns' DoH server answers with 192.0.2.10.
        tunnel.write(packet(query("www.dns-filter.example", 1)))
        val known = reply()
        // The reply swaps the query's endpoints: it comes from the DNS server on port 53 and goes
        // to the device's port 40000.
        assertTrue(known.isChecksumValid)
        assertEquals(dnsServer, known.srcAddress)
        assertEquals(device, known.dstAddress)
        assertEquals(53, known.ipPayload.srcPort.toInt())
        assertEquals(40000, known.ipPayload.dstPort.toInt())
        val answer = Message(known.ipPayload.udpPayload)
        assertEquals(1, answer.header.id)
        assertEquals(InetAddress.getByName("192.0.2.10"), (answer.getSection(Section.ANSWER).single() as ARecord).address)

        // A packet that isn't DNS gets no reply: the next reply is the next query's.
        tunnel.write(packet(byteArrayOf(1, 2, 3), port = 80))
        // The port-80 packet is not DNS. If it got any reply, the next reply() would read that
        // reply instead of the one for id 2.
        tunnel.write(packet(query("unknown.dns-filter.example", 2)))
        val unknown = Message(reply().ipPayload.udpPayload)
        assertEquals(2, unknown.header.id)
        // A name the DoH server does not know comes back as NXDOMAIN, with the query's id kept.
        assertEquals(Rcode.NXDOMAIN, unknown.rcode)
    }

    @Test
    fun aSlowAnswerHoldsBackNoOtherQueryAndIsDroppedOnceProtectionStops() {
        // A DoH server that echoes each query, the first one only once the test has had the second.
        val firstSeen = CountDownLatch(1)
        val secondSeen = CountDownLatch(1)
        val firstAnswered = CountDownLatch(1)
        // Port 0 picks a free port. The cached thread pool lets query 2's handler run while query
        // 1's handler is still blocked.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/dns-query") { exchange ->
                val query = exchange.requestBody.readBytes()
                val id = Message(query).header.id
                // Only query 1 waits, for at most 15 seconds, until the test lets it go.
                if (id == 1) {
                    firstSeen.countDown()
                    secondSeen.await(15, TimeUnit.SECONDS)
                }
                // The query bytes are echoed back as the answer, so the answer's id equals the
                // query's.
                exchange.sendResponseHeaders(200, query.size.toLong())
                exchange.responseBody.use { it.write(query) }
                if (id == 1) firstAnswered.countDown()
            }
            start()
        }
        try {
            val tunnel = protect(validCheck(dohUrl = "http://127.0.0.1:${server.address.port}/dns-query"))
            tunnel.write(packet(query("www.dns-filter.example", 1)))
            // Query 2 is sent only once query 1 has reached the server, so query 2's answer
            // arriving first shows that it was not queued behind query 1.
            assertTrue(firstSeen.await(10, TimeUnit.SECONDS))
            tunnel.write(packet(query("www.dns-filter.example", 2)))
            assertEquals(2, Message(reply().ipPayload.udpPayload).header.id)
            // The first answer comes once protection has stopped: it is dropped, with no crash.
            ProtectionVpnService.shutdown()
            // Query 1 is released only after shutdown, so its answer reaches a service that has
            // stopped.
            secondSeen.countDown()
            assertTrue(firstAnswered.await(10, TimeUnit.SECONDS))
            // Gives the late answer time to be handled after shutdown before the test ends.
            Thread.sleep(500)
        } finally {
            // Released again here so the handler is never left waiting when an assertion fails.
            // Counting down a latch already at zero does nothing.
            secondSeen.countDown()
            server.stop(0)
        }
    }

    @Test
    fun ipv6PacketsAndTheirRepliesCarryLengthAndChecksum() {
        val source = InetAddress.getByName("fd00::1")
        val destination = InetAddress.getByName("fd00::53")
        val payload = query("www.dns-filter.example", 3)
        // The UDP datagram is built with a zero checksum, to be filled in below.
        val datagram = ByteBuffer.allocate(8 + payload.size)
            .putShort(40000.toShort()).putShort(53).putShort((8 + payload.size).toShort()).putShort(0).put(payload).array()
        // The checksum covers an IPv6 pseudo-header: the source and destination addresses, a
        // 32-bit length and a 32-bit next header of 17, followed by the datagram itself. The
        // result goes into datagram bytes 6 and 7.
        ByteBuffer.allocate(40 + datagram.size).put(source.address).put(destination.address)
            .putInt(datagram.size).putInt(17).put(datagram).array()
            .calculateChecksum().let { datagram[6] = (it shr 8).toByte(); datagram[7] = it.toByte() }
        // 0x60000000 means version 6 with zero traffic class and flow label. Then come the payload
        // length, next header 17, hop limit 64 and the two addresses, making 40 bytes plus the
        // datagram in all.
        val packet = IpPacket(ByteBuffer.allocate(40 + datagram.size).putInt(0x60000000).putShort(datagram.size.toShort())
            .put(17).put(64).put(source.address).put(destination.address).put(datagram).array())
        assertTrue(packet.isChecksumValid)

        val answer = query("www.dns-filter.example", 4)
        // The reply must carry 8 plus the new answer's size in the IPv6 payload length field
        // (bytes 4 and 5). It must also swap the addresses and have a valid checksum.
        val reply = packet.copyForReturn(answer)
        assertEquals(8 + answer.size, ((reply.bytes[4].toInt() and 0xFF) shl 8) or (reply.bytes[5].toInt() and 0xFF))
        assertEquals(destination, reply.srcAddress)
        assertTrue(reply.isChecksumValid)
    }
}
