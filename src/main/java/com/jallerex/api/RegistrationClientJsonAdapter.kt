/*
 * Converts RegistrationClient to and from a JSON object with the keys id and ssl_certificate.
 * fromJson skips unknown names and reads id as a non-null string. It hands the certificate object
 * to whatever adapter Moshi supplies for SslCertificate. Both fields are required: a null value or
 * an absent key throws. toJson writes id first, then the certificate.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegistrationClientJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RegistrationClient>() {
    /**
     * The order fixes the indices 0 and 1 that the when branches below match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "ssl_certificate")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    /**
     * Nested certificate parsing is fully delegated, so its format rules live in that adapter.
     */
    private val sslCertificateAdapter: JsonAdapter<SslCertificate> =
        moshi.adapter(SslCertificate::class.java, emptySet(), "sslCertificate")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("RegistrationClient").append(')') }

    override fun fromJson(reader: JsonReader): RegistrationClient? {
        // Nulls here mean the key has not yet been read; a repeated key overwrites the earlier
        // value.
        var id: String? = null
        var sslCertificate: SslCertificate? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                1 -> {
                    sslCertificate = sslCertificateAdapter.fromJson(reader)
                    // A JSON null for ssl_certificate fails at once rather than as a missing
                    // property.
                    if (sslCertificate == null) {
                        throw Util.unexpectedNull("sslCertificate", "ssl_certificate", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Arguments are evaluated in order, so when both keys are absent the error names id.
        return RegistrationClient(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            sslCertificate = sslCertificate ?: throw Util.missingProperty("sslCertificate",
                "ssl_certificate", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RegistrationClient?) {
        // Null input throws; wrap with nullSafe to allow writing null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("ssl_certificate")
        sslCertificateAdapter.toJson(writer, value_.sslCertificate)
        writer.endObject()
    }
}
