/*
 * Converts AuthorizationRequest to and from JSON with Moshi. fromJson reads each field by name
 * into a nullable local and records in a bit mask which defaulted parameters arrived. It then
 * calls the constructor directly, or, when type was absent, calls the Kotlin default-argument
 * constructor through reflection and caches that constructor. toJson writes both fields in a fixed
 * order.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthorizationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AuthorizationRequest>() {
    /**
     * Indices here match the when branches in fromJson: 0 is pin and 1 is type.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pin", "type")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "pin")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "type")

    @Volatile
    private var constructorRef: Constructor<AuthorizationRequest>? = null

    override fun toString(): String {
        return buildString(42) {
            append("GeneratedJsonAdapter(").append("AuthorizationRequest").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): AuthorizationRequest {
        var pin: Int? = null
        var type: String? = null
        // A bit set to 1 means that parameter still needs its default. Bit 1 belongs to type, so
        // every bit starts set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> pin = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pin", "pin",
                    reader)
                1 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                        "type", reader)
                    // Clears bit 1. For example, -1 (0xffffffff) becomes 0xfffffffd, which is the
                    // value checked below.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        @Suppress("LocalVariableName")
        return if (mask0 == 0xfffffffd.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            AuthorizationRequest(
                pin = pin ?: throw Util.missingProperty("pin", "pin", reader),
                type = type as String
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?: AuthorizationRequest::class.java.getDeclaredConstructor(Integer.TYPE, kotlin.String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Passes mask0 so the constructor fills type with "disable" while its bit is still
            // set. pin has no default, so it must be present on both paths.
            localConstructor.newInstance(
                pin ?: throw Util.missingProperty("pin", "pin", reader),
                type,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AuthorizationRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pin")
        intAdapter.toJson(writer, value_.pin)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.endObject()
    }
}
