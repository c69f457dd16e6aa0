/*
 * Converts Authorize to and from a JSON object holding one boolean field, authorized, read through
 * a Moshi Boolean adapter. Unknown names are skipped while reading. A missing or null authorized
 * value throws rather than defaulting to false.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthorizeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Authorize>() {
    private val options: JsonReader.Options = JsonReader.Options.of("authorized")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "authorized")

    override fun toString(): String {
        return buildString(31) {
            append("GeneratedJsonAdapter(").append("Authorize").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Authorize {
        var authorized: Boolean? = null
        reader.beginObject()
        // Loops until the object ends, so the field may sit among any number of unknown entries.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> authorized = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorized",
                        "authorized", reader)
            }
        }
        reader.endObject()
        // A document such as {} reaches this point with authorized still null and fails with
        // missingProperty.
        return Authorize(
            authorized = authorized ?: throw Util.missingProperty("authorized", "authorized", reader)
        )
    }

    /**
     * Emits exactly {"authorized":true} or {"authorized":false}; no other keys are written.
     */
    override fun toJson(writer: JsonWriter, value_: Authorize?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("authorized")
        booleanAdapter.toJson(writer, value_.authorized)
        writer.endObject()
    }
}
