/*
 * Converts ErrorResponse values to and from a JSON object with a required integer "code" and a
 * required string "message", using adapters resolved once from the Moshi instance. Unknown keys
 * are skipped along with their values, and a repeated key keeps its last value. An explicit null
 * fails inside the loop, and a missing key fails after it.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorResponse>() {
  /**
   * selectName maps "code" to 0 and "message" to 1, so this order must match the branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message")

  private val intAdapter: JsonAdapter<kotlin.Int> = moshi.adapter<kotlin.Int>(Int::class.java,
      emptySet(), "code")

  private val stringAdapter: JsonAdapter<kotlin.String> = moshi.adapter<kotlin.String>(String::class.java,
      emptySet(), "message")

  override fun toString(): String = buildString(35) {
    append("GeneratedJsonAdapter(").append("ErrorResponse").append(')') }

  override fun fromJson(reader: JsonReader): ErrorResponse {
    var code: Int? = null
    var message: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
            "message", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards a whole nested array or object, which keeps the reader aligned for
          // the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For input {"code": 404}, the loop finishes normally and missingProperty("message") is thrown
    // here.
    return ErrorResponse(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        message = message ?: throw Util.missingProperty("message", "message", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ErrorResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    // Both fields are written unconditionally, because the data class holds them as non-null.
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }
}
