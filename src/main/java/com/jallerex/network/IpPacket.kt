/*
 * Wraps a raw IPv4 or IPv6 packet and reads its header fields at fixed byte offsets chosen by the
 * version nibble. Every version-dependent member throws UnsupportedVersionException for any other
 * version. The header is taken as exactly 20 or 40 bytes, and everything after it is handed to
 * UdpDatagram. copyForReturn builds a reply with source and destination swapped. It uses
 * UdpDatagram.copyForReturn for the ports and a shared counter for the IPv4 identification.
 */
package com.jallerex.network

import java.net.Inet6Address
import java.net.InetAddress
import okio.Buffer

/**
 * Each property is recomputed on every access from bytes, and no member writes to that array.
 */
@OptIn(ExperimentalStdlibApi::class, ExperimentalUnsignedTypes::class)
class IpPacket(val bytes: ByteArray) {
    companion object {
        const val VERSION_IPV4: UInt = 4u
        const val VERSION_IPV6: UInt = 6u
        const val VERSION_OFFSET = 0

        const val PROTOCOL_OFFSET_V4 = 9
        const val PROTOCOL_OFFSET_V6 = 6
        const val TTL_OFFSET_V4 = 8
        const val TTL_OFFSET_V6 = 7
        const val SOURCE_ADDRESS_OFFSET_V4 = 12
        const val SOURCE_ADDRESS_OFFSET_V6 = 8
        const val DESTINATION_ADDRESS_OFFSET_V4 = 16
        const val DESTINATION_ADDRESS_OFFSET_V6 = 24
        const val ADDRESS_LENGTH_V4 = 4
        const val ADDRESS_LENGTH_V6 = 16
        const val CHECKSUM_OFFSET = 10
        const val PROTOCOL_UDP: UByte = 17u



        /**
         * The counter is shared by all instances, and the lock makes increment-and-read atomic, so
         * concurrent copyForReturn calls get distinct values. Only the low 16 bits reach a packet,
         * so written ids repeat every 65536 calls.
         */
        private var currentId = 0
        private val syncId = Object()

        fun generateId() : Int {
            synchronized(syncId) {
                currentId +=1
                return currentId
            }
        }


    }
    /**
     * This is the high nibble of the first byte: 0x45 gives 4 and 0x60 gives 6.
     */
    val version get()
        = bytes[VERSION_OFFSET].toUByte().toUInt() shr 4

    /**
     * The IHL nibble is not consulted, so the UDP header is always taken to start at byte 20 for
     * IPv4 and byte 40 for IPv6.
     */
    private val headerSize get()
        = when(version) {
            VERSION_IPV4 -> 20
            VERSION_IPV6 -> 40
            else -> throw UnsupportedVersionException(version)
    }

    /**
     * IPv4 checks only the header, and the stored checksum is summed along with the other fields.
     * A correct header therefore folds to 0xFFFF, whose complement is 0. IPv6 has no header
     * checksum, so the UDP checksum over the pseudo-header is checked instead.
     */
    val isChecksumValid
        get() : Boolean
        = when (version) {
            VERSION_IPV4 -> bytes.calculateChecksum(headerSize) == 0
            VERSION_IPV6 -> {
                // Pseudo-header followed by the UDP datagram
                val pseudoHeader = Buffer()
                    .write(srcAddress.address)
                    .write(dstAddress.address)
                    .writeInt(ipPayload.bytes.size)
                    .writeInt(protocol.toInt())
                    .write(ipPayload.bytes)
                    .readByteArray()
                // The pseudo-header is summed together with the whole datagram, including its
                // stored checksum field, so a valid datagram sums to 0.
                pseudoHeader.calculateChecksum() == 0
            }
            else -> throw UnsupportedVersionException(version)
        }

    /**
     * For IPv6 this reads the Hop Limit byte.
     */
    val ttl get() = when(version) {
        VERSION_IPV4 -> bytes[TTL_OFFSET_V4].toUByte()
        VERSION_IPV6 -> bytes[TTL_OFFSET_V6].toUByte()
        else -> throw UnsupportedVersionException(version)
    }

    val protocol get() = when(version) {
        VERSION_IPV4 -> bytes[PROTOCOL_OFFSET_V4].toUByte()
        VERSION_IPV6 -> bytes[PROTOCOL_OFFSET_V6].toUByte()
        else -> throw UnsupportedVersionException(version)
    }

    /**
     * Four bytes yield an IPv4 address and sixteen bytes an IPv6 one; getByAddress does no name
     * lookup.
     */
    val srcAddress: InetAddress get() = when(version)
    {
        VERSION_IPV4 -> InetAddress.getByAddress(bytes.copyOfRange(SOURCE_ADDRESS_OFFSET_V4, SOURCE_ADDRESS_OFFSET_V4+ADDRESS_LENGTH_V4))
        VERSION_IPV6 -> Inet6Address.getByAddress(bytes.copyOfRange(SOURCE_ADDRESS_OFFSET_V6, SOURCE_ADDRESS_OFFSET_V6+ADDRESS_LENGTH_V6))
        else -> throw UnsupportedVersionException(version)
    }

    val dstAddress: InetAddress get() = when(version)
    {
        VERSION_IPV4 -> InetAddress.getByAddress(bytes.copyOfRange(DESTINATION_ADDRESS_OFFSET_V4, DESTINATION_ADDRESS_OFFSET_V4+ADDRESS_LENGTH_V4))
        VERSION_IPV6 -> Inet6Address.getByAddress(bytes.copyOfRange(DESTINATION_ADDRESS_OFFSET_V6, DESTINATION_ADDRESS_OFFSET_V6+ADDRESS_LENGTH_V6))
        else -> throw UnsupportedVersionException(version)
    }

    private val ipHeader get() = bytes.copyOfRange(0, headerSize)

    /**
     * Returns a fresh copy on each access, holding every byte after the fixed header. The IP
     * total-length field is never read, so any trailing bytes are included.
     */
    val ipPayload get() =  UdpDatagram(bytes.copyOfRange(headerSize, bytes.size))

    /**
     * The default returnId is evaluated per call, so every reply without an explicit id advances
     * the shared counter. This also happens for IPv6, which does not use the id.
     */
    fun copyForReturn(udpPayload: ByteArray, returnId: Int = generateId()) = when(version)
    {
        VERSION_IPV4 -> {
            // The UDP checksum stays 0, which for UDP over IPv4 means no checksum was computed.
            val payload = ipPayload.copyForReturn(udpPayload).bytes
            val packet = Buffer()
                .writeByte(0x45)                            // VERSION + headerLength/4
                .writeByte(0)                               // Type of Service
                .writeShort(headerSize + payload.size)      // Total Length
                .writeShort(returnId)                       // Identification
                .writeShort(0)
                .writeByte(ttl.toInt())
                .writeByte(protocol.toInt())
                .writeShort(0)
                .write(dstAddress.address)
                .write(srcAddress.address)
                .write(payload)
                .readByteArray()
            // The header checksum is computed over the first 20 bytes while its field is still
            // zero, then written big-endian into bytes 10 and 11. Afterwards the header sums so
            // that isChecksumValid yields true.
            Buffer().writeShort(packet.calculateChecksum(headerSize)).readByteArray().copyInto(packet, CHECKSUM_OFFSET)
            IpPacket(packet)
        }

        // The reply datagram is built twice. The first copy has a zero checksum field so it can be
        // summed under the pseudo-header; the second carries that sum.
        VERSION_IPV6 -> {
            // Pseudo-header (addresses, UDP length and protocol) followed by the reply datagram
            // with its checksum field still zero.
            val datagram = ipPayload.copyForReturn(udpPayload).bytes
            // Destination comes before source because the reply swaps them, so the pseudo-header
            // matches the addresses the reply carries.
            val pseudoHeader = Buffer()
                .write(dstAddress.address)
                .write(srcAddress.address)
                .writeInt(datagram.size)
                .writeInt(protocol.toInt())
                .write(datagram)
                .readByteArray()
            // The sum over pseudo-header and datagram is passed as the UDP checksum value.
            val payload = ipPayload.copyForReturn(udpPayload, pseudoHeader.calculateChecksum()).bytes
            // Payload length is the datagram size; the fixed header is not counted.
            val packet = Buffer()
                .writeInt(0x60000000)                       // Version 6, traffic class and flow label
                .writeShort(payload.size)
                .writeByte(protocol.toInt())                // Next Header
                .writeByte(ttl.toInt())                     // Hop Limit
                .write(dstAddress.address)
                .write(srcAddress.address)
                .write(payload)
                .readByteArray()
            // The fixed header totals 40 bytes: 4 + 2 + 1 + 1 + 16 + 16.
            IpPacket(packet)
        }
        else -> throw UnsupportedVersionException(version)
    }



    /**
     * Produces multi-line text with the header hex, TTL, protocol and addresses, followed by the
     * UDP dump. Only the IPv4 TTL is also printed in hex.
     */
    fun dump() = when(version)
    {
        VERSION_IPV4 ->
            """

IPv4 Header: ${ipHeader.toHexString()}
IPv4 TTL: $ttl (0x${ttl.toHexString()})
IPv4 Protocol: $protocol (0x${protocol.toHexString()})
IPv4 Source address: $srcAddress
IPv4 Destination address: $dstAddress
${ipPayload.dump()}

    """.trimIndent()
        VERSION_IPV6 ->
            """

IPv6 Header: ${ipHeader.toHexString()}
IPv6 TTL: $ttl
IPv6 Protocol: $protocol (${protocol.toHexString()})
IPv6 Source address: $srcAddress
IPv6 Destination address: $dstAddress
${ipPayload.dump()}

    """.trimIndent()
        else -> throw UnsupportedVersionException(version)
    }

    /**
     * Thrown whenever the version nibble is neither 4 nor 6.
     */
    class UnsupportedVersionException(version: UInt)
        : Exception("Unsupported IP version: $version")

}
