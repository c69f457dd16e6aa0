/*
 * Reads UDP header fields as big-endian values at fixed offsets of a raw datagram and builds reply
 * datagrams with the ports swapped. IpPacket supplies the bytes through ipPayload and calls
 * copyForReturn for both IP versions.
 */
package com.jallerex.network

import okio.Buffer

@OptIn(ExperimentalStdlibApi::class, ExperimentalUnsignedTypes::class)
class UdpDatagram(val bytes: ByteArray) {
    companion object {
        const val SOURCE_PORT_OFFSET = 0
        const val DESTINATION_PORT_OFFSET = 2
        const val LENGTH_OFFSET = 4
        const val CHECKSUM_OFFSET = 6
        const val HEADER_SIZE = 8

        const val PORT_DNS: UShort = 53u
    }

    /**
     * Each byte is masked with 0xFF before shifting to avoid sign extension, so 0x00, 0x35 gives
     * 53.
     */
    val srcPort
        get() =
            (((bytes[SOURCE_PORT_OFFSET].toInt() and 0xFF) shl 8) or (bytes[SOURCE_PORT_OFFSET+1].toInt() and 0xFF)).toUShort()

    val dstPort
        get() =
            (((bytes[DESTINATION_PORT_OFFSET].toInt() and 0xFF) shl 8) or (bytes[DESTINATION_PORT_OFFSET+1].toInt() and 0xFF)).toUShort()

    private val length
        get() =
            (((bytes[LENGTH_OFFSET].toInt() and 0xFF) shl 8) or (bytes[LENGTH_OFFSET+1].toInt() and 0xFF)).toUShort()

    val checksum
        get() =
            ((bytes[CHECKSUM_OFFSET].toInt() and 0xFF) shl 8) or (bytes[CHECKSUM_OFFSET+1].toInt() and 0xFF)

    private val udpHeader get() = bytes.copyOfRange(0, HEADER_SIZE)

    /**
     * Everything after the 8-byte header is returned; the length field is not used to bound it.
     */
    val udpPayload get() = bytes.copyOfRange(HEADER_SIZE, bytes.size)


    /**
     * The length field is the payload size plus 8.
     */
    fun copyForReturn(udpPayload: ByteArray, checksum: Int = 0) =
        UdpDatagram( Buffer()
            .writeShort(dstPort.toInt())
            .writeShort(srcPort.toInt())
            .writeShort(udpPayload.size + HEADER_SIZE)
            .writeShort(checksum)
            .write(udpPayload)
            .readByteArray())


    /**
     * The text is not trimmed, so its two-space indent survives inside IpPacket.dump's trimIndent.
     */
    fun dump() : String =
        """
  UDP Header: ${udpHeader.toHexString()}
  UDP Source port: $srcPort (0x${srcPort.toHexString()})
  UDP Destination port: $dstPort (0x${dstPort.toHexString()})
  UDP Length: $length (0x${length.toHexString()})
  UDP Checksum: 0x${checksum.toHexString()}
  UDP Payload: ${udpPayload.toHexString()}
    """
}
