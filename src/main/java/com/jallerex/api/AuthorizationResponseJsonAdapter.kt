/*
 * Converts AuthorizationResponse to and from JSON with Moshi. The numeric code goes through an Int
 * adapter and the content object through the Authorize adapter. Neither field has a default, so
 * fromJson requires both and always calls the constructor directly.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthorizationResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AuthorizationResponse>() {
    /**
     * Option index 0 selects code and 1 selects content in the when of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "content")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "code")

    private val authorizeAdapter: JsonAdapter<Authorize> = moshi.adapter(Authorize::class.java,
        emptySet(), "content")

    override fun toString(): String {
        return buildString(43) {
            append("GeneratedJsonAdapter(").append("AuthorizationResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): AuthorizationResponse {
        var code: Int? = null
        var content: Authorize? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Fields may come in any order. A repeated name overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
                    reader)
                // An explicit JSON null throws unexpectedNull. That is a separate error from the
                // missingProperty raised below when the field never appears.
                1 -> content = authorizeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                        "content", reader)
            }
        }
        reader.endObject()
        return AuthorizationResponse(
            code = code ?: throw Util.missingProperty("code", "code", reader),
            content = content ?: throw Util.missingProperty("content", "content", reader)
        )
    }

    /**
     * Writes code before content, whatever order they were read in.
     */
    override fun toJson(writer: JsonWriter, value_: AuthorizationResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value_.code)
        writer.name("content")
        authorizeAdapter.toJson(writer, value_.content)
        writer.endObject()
    }
}
