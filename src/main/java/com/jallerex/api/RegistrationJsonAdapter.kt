/*
 * Converts Registration to and from a JSON object whose only key, client, holds a nested
 * RegistrationClient. Parsing and writing of that nested object go through the RegistrationClient
 * adapter that Moshi supplies. Unknown keys are skipped, and a null or absent client throws.
 * toJson writes the single key.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegistrationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Registration>() {
    private val options: JsonReader.Options = JsonReader.Options.of("client")

    /**
     * Nested parsing goes through Moshi's lookup, so errors from inside the client object come
     * from that adapter.
     */
    private val registrationClientAdapter: JsonAdapter<RegistrationClient> =
        moshi.adapter(RegistrationClient::class.java, emptySet(), "client")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("Registration").append(')') }

    override fun fromJson(reader: JsonReader): Registration? {
        // Stays null until client is read; a repeated key keeps the last value.
        var client: RegistrationClient? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    client = registrationClientAdapter.fromJson(reader)
                    // A JSON null for client fails at once, before the end of the object is
                    // checked.
                    if (client == null) {
                        throw Util.unexpectedNull("client", "client", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Throws missingProperty if the object ended without a client key.
        return Registration(
            client = client ?: throw Util.missingProperty("client", "client", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Registration?) {
        // Null input throws; wrap with nullSafe to allow writing null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("client")
        registrationClientAdapter.toJson(writer, value_.client)
        writer.endObject()
    }
}
