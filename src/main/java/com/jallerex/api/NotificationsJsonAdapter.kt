/*
 * Reads and writes Notifications as a JSON object with a single enabled key. fromJson skips
 * unknown names, reads enabled through the primitive boolean adapter, and fails if the value is
 * null or the key never appears. toJson rejects a null value and writes the one key.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NotificationsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Notifications>() {
    private val options: JsonReader.Options = JsonReader.Options.of("enabled")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "enabled")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("Notifications").append(')') }

    override fun fromJson(reader: JsonReader): Notifications? {
        // Boxed so that null can mean the key has not been seen; if the key repeats, the last
        // value wins.
        var enabled: Boolean? = null
         reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    enabled = booleanAdapter.fromJson(reader)
                    // A JSON null fails here with the key's position, separately from the
                    // missing-key error below.
                    if (enabled == null) {
                        throw Util.unexpectedNull("enabled", "enabled", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Reaching this point without seeing enabled throws missingProperty, so a Notifications is
        // never built with a guessed flag.
        return Notifications(
            enabled = enabled ?: throw Util.missingProperty("enabled", "enabled", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Notifications?) {
        // Null input throws; callers that need null handled must wrap this adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)
        writer.endObject()
    }
}
