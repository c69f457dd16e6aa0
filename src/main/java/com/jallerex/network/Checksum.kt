/*
 * Computes the 16-bit ones'-complement checksum over the first count bytes as big-endian words,
 * zero-padding an odd last byte, folding carries and inverting.
 */
package com.jallerex.network

fun ByteArray.calculateChecksum(count: Int = size): Int {
    var sum = 0
    var i = 0
    while (i < count) {
        val word = ((this[i].toInt() and 0xFF) shl 8) + if (i + 1 < count) (this[i + 1].toInt() and 0xFF) else 0
        sum += word
        i += 2
    }

    while (sum shr 16 != 0) {
        sum = (sum and 0xFFFF) + (sum shr 16)
    }

    return sum.inv() and 0xFFFF
}
