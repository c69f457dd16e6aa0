/*
 * Converts Network values to and from JSON objects keyed remote_doh, remote_ip and source_ip.
 * fromJson matches each name against a fixed option list and records in a bitmask which of the two
 * nullable fields appeared. If both appeared it calls the Network constructor directly. Otherwise
 * it reflectively calls Kotlin's defaults constructor, which fills in defaults for the fields
 * whose bits are still set, and caches that constructor in a volatile field. toJson writes all
 * three keys in a fixed order.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NetworkJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Network>() {
    /**
     * selectName returns the position in this list (0, 1 or 2), and the when branches in fromJson
     * depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("remote_doh", "remote_ip",
        "source_ip")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "dohUrl")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "dohIp")

    /**
     * Volatile so a constructor looked up on one thread is visible to others; a race only repeats
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Network>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Network").append(')')
    }

    override fun fromJson(reader: JsonReader): Network? {
        var dohUrl: String? = null
        var dohIp: String? = null
        var sourceIp: String? = null
        // All bits start set; reading remote_ip clears bit 1 (value 2) and reading source_ip
        // clears bit 2 (value 4). With both read, -1 becomes 0xfffffff9.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    dohUrl = stringAdapter.fromJson(reader)
                    // An explicit JSON null fails here, at the value, instead of being reported
                    // later as a missing key.
                    if (dohUrl == null) {
                        throw Util.unexpectedNull("dohUrl", "remote_doh", reader)
                    }
                }
                1 -> {
                    dohIp = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so null is kept rather than the
                    // default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    sourceIp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // If only remote_ip is present, mask0 is 0xfffffffd, bit 2 is still set and Network's
        // default for sourceIp is used.
        if (mask0 == 0xfffffff9.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return Network(
                dohUrl = dohUrl ?: throw Util.missingProperty("dohUrl", "remote_doh", reader),
                dohIp = dohIp,
                sourceIp = sourceIp
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            val localConstructor: Constructor<Network> = this.constructorRef
                ?: Network::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // A missing remote_doh throws before the call; the trailing null fills the marker
            // parameter.
            return localConstructor.newInstance(
                dohUrl ?: throw Util.missingProperty("dohUrl", "remote_doh", reader),
                dohIp,
                sourceIp,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Network?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("remote_doh")
        stringAdapter.toJson(writer, value_.dohUrl)
        writer.name("remote_ip")
        nullableStringAdapter.toJson(writer, value_.dohIp)
        writer.name("source_ip")
        nullableStringAdapter.toJson(writer, value_.sourceIp)
        writer.endObject()
    }
}
