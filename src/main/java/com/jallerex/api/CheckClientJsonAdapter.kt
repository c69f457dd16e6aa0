/*
 * Converts CheckClient to and from a JSON object with the keys "name", "status" and "network".
 * Reading walks the object once. It matches each key against a fixed option table and hands the
 * value to a per-type adapter, which it gets from the Moshi instance at construction. The values
 * are assembled into a CheckClient only after the object closes, so all three keys must appear.
 * Writing emits the same three keys in a fixed order.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CheckClientJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CheckClient>() {
    /**
     * Key order here fixes the indices 0, 1 and 2 that selectName returns in fromJson; reordering
     * it without updating the when branches would route values to the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "status",
            "network")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "name")

    private val statusAdapter: JsonAdapter<Status> = moshi.adapter(Status::class.java,
            emptySet(), "status")

    private val networkAdapter: JsonAdapter<Network> = moshi.adapter(Network::class.java,
            emptySet(), "network")

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("CheckClient").append(')')
    }

    override fun fromJson(reader: JsonReader): CheckClient {
        var name: String? = null
        var status: Status? = null
        var network: Network? = null
        reader.beginObject()
        // A repeated key simply overwrites the earlier value, while a JSON null for any known key
        // throws at once rather than leaving the field unset.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> status = statusAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)
                2 -> network = networkAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("network", "network", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return CheckClient(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            network = network ?: throw Util.missingProperty("network", "network", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: CheckClient?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("network")
        networkAdapter.toJson(writer, value.network)
        writer.endObject()
    }
}
