/*
 * Converts Check to and from a JSON object with the keys "client", "notifications", "license" and
 * "whitelabel". Each field has its own nested adapter, which Moshi supplies when this adapter is
 * built. fromJson collects each field into a local nullable variable as its key is seen, in any
 * order. It builds Check only after endObject and throws if any of the four is still missing.
 * toJson writes the four keys in declaration order, handing each nested value to its adapter.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CheckJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Check>() {
    private val options: JsonReader.Options = JsonReader.Options.of("client",
            "notifications", "license", "whitelabel")

    private val checkClientAdapter: JsonAdapter<CheckClient> =
            moshi.adapter(CheckClient::class.java, emptySet(), "client")

    private val notificationsAdapter: JsonAdapter<Notifications> =
            moshi.adapter(Notifications::class.java, emptySet(), "notifications")

    private val licenseAdapter: JsonAdapter<License> = moshi.adapter(License::class.java,
            emptySet(), "license")

    /**
     * The third argument is only the property name used in error messages; the wire key remains
     * "whitelabel", as listed in options.
     */
    private val whiteLabelAdapter: JsonAdapter<WhiteLabel> =
            moshi.adapter(WhiteLabel::class.java, emptySet(), "whiteLabel")

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Check").append(')')
    }

    override fun fromJson(reader: JsonReader): Check {
        var client: CheckClient? = null
        var notifications: Notifications? = null
        var license: License? = null
        var whiteLabel: WhiteLabel? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> client = checkClientAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("client", "client", reader)
                1 -> notifications = notificationsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("notifications", "notifications", reader)
                2 -> license = licenseAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("license", "license", reader)
                // Errors report both names, so a null value here fails naming property whiteLabel
                // at JSON key whitelabel.
                3 -> whiteLabel = whiteLabelAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("whiteLabel", "whitelabel", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Check(
            client = client ?: throw Util.missingProperty("client", "client", reader),
            notifications = notifications ?: throw Util.missingProperty("notifications",
                "notifications", reader),
            license = license ?: throw Util.missingProperty("license", "license", reader),
            whiteLabel = whiteLabel ?: throw Util.missingProperty("whiteLabel",
                "whitelabel", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Check?) {
        // Null is rejected here, so callers that need a nullable Check must wrap the adapter as
        // the message states.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("client")
        checkClientAdapter.toJson(writer, value.client)
        writer.name("notifications")
        notificationsAdapter.toJson(writer, value.notifications)
        writer.name("license")
        licenseAdapter.toJson(writer, value.license)
        writer.name("whitelabel")
        whiteLabelAdapter.toJson(writer, value.whiteLabel)
        writer.endObject()
    }
}
