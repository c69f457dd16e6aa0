/*
 * Converts CheckRequest to and from the JSON keys "client_version" and "device_version" and keeps
 * the data class's default values for keys the JSON leaves out. fromJson records which keys it saw
 * in a bit mask. If both were seen, it calls the normal constructor. Otherwise it calls, through a
 * cached reflective lookup, the Kotlin constructor that fills in defaults for the unset bits.
 * toJson always writes both keys.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CheckRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CheckRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("client_version",
            "device_version")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "clientVersion")

    @Volatile
    private var constructorRef: Constructor<CheckRequest>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("CheckRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): CheckRequest {
        var clientVersion: String? = null
        var deviceVersion: String? = null
        // Starts as all ones (-1); each parameter's bit is cleared when its key is read, bit 0 for
        // client_version and bit 1 for device_version.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    deviceVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("deviceVersion", "device_version", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask is 0xfffffffc only when both keys are present. For example, JSON holding only
        // device_version leaves 0xfffffffd with bit 0 still set, so the defaults constructor
        // substitutes BuildConfig.VERSION_NAME for clientVersion.
        return if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            CheckRequest(
                clientVersion = clientVersion as String,
                deviceVersion = deviceVersion as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CheckRequest> = this.constructorRef ?:
            CheckRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null fills the marker parameter, which only distinguishes this
            // constructor's signature.
            localConstructor.newInstance(
                clientVersion,
                deviceVersion,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CheckRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("client_version")
        stringAdapter.toJson(writer, value.clientVersion)
        writer.name("device_version")
        stringAdapter.toJson(writer, value.deviceVersion)
        writer.endObject()
    }
}
