/*
 * Reads and writes a WhiteLabel as a JSON object whose only recognized key, oem_logo, carries a
 * nullable Logo. While reading, the logo is collected during the scan of the object and WhiteLabel
 * is built only after endObject, so a missing key leaves logo null. Any other key is skipped.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WhiteLabelJsonAdapter(moshi: Moshi) : JsonAdapter<WhiteLabel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("oem_logo")

    private val nullableLogoAdapter: JsonAdapter<Logo?> = moshi.adapter<Logo?>(Logo::class.java, emptySet(), "logo")

    override fun fromJson(reader: JsonReader): WhiteLabel {
        var logo: Logo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives 0 for oem_logo and -1 for any name not in options.
            when (reader.selectName(options)) {
                0 -> logo = nullableLogoAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WhiteLabel(
            logo,
        )
    }

    /**
     * oem_logo is written even when logo is null, but a null WhiteLabel is rejected.
     */
    override fun toJson(writer: JsonWriter, value_: WhiteLabel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("oem_logo")
        nullableLogoAdapter.toJson(writer, value_.logo)
        writer.endObject()
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("WhiteLabel").append(')')
    }
}
