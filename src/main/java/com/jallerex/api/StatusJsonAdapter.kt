/*
 * Converts a client's status block between JSON and Status, reading locked, locked_message and
 * office_standup in any order. Both booleans share one Boolean adapter, and the message uses a
 * nullable String adapter. Values wait in nullable locals until the object closes, and only then
 * are the required ones checked. toJson writes the JSON key names, not the Kotlin property names.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StatusJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Status>() {
    private val options: JsonReader.Options = JsonReader.Options.of("locked", "locked_message",
            "office_standup")

    /**
     * This adapter is shared by locked and office_standup.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "locked")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "lockedMessage")

    /**
     * The capacity 28 is the exact length: 21 characters of prefix, 6 for "Status" and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Status").append(')')
    }

    /**
     * locked and office_standup are required; locked_message may be null or absent.
     */
    override fun fromJson(reader: JsonReader): Status {
        var locked: Boolean? = null
        var lockedMessage: String? = null
        var officeStandup: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> locked = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("locked", "locked", reader)
                // A repeated key overwrites the earlier value, which can also set the message back
                // to null.
                1 -> lockedMessage = nullableStringAdapter.fromJson(reader)
                2 -> officeStandup = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("officeStandup", "office_standup", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An explicit null for either boolean has already thrown inside the loop, so only an
        // absent one throws here.
        return Status(
            locked = locked ?: throw Util.missingProperty("locked", "locked", reader),
            lockedMessage = lockedMessage,
            officeStandup = officeStandup
                ?: throw Util.missingProperty("officeStandup", "office_standup", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Status?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("locked")
        booleanAdapter.toJson(writer, value.locked)
        writer.name("locked_message")
        nullableStringAdapter.toJson(writer, value.lockedMessage)
        writer.name("office_standup")
        booleanAdapter.toJson(writer, value.officeStandup)
        writer.endObject()
    }
}
