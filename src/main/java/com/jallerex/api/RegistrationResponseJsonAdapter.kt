/*
 * Turns the reply of register into a RegistrationResponse and back: an integer code plus a content
 * object that is handed to Moshi's own adapter for Registration. Keys may come in any order, and
 * values wait in nullable locals until the closing brace. Because of that, a key that is missing
 * surfaces as missingProperty, while a key that is explicitly null surfaces as unexpectedNull.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for RegistrationResponse; both "code" and "content" are required and non-null.
 */
class RegistrationResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RegistrationResponse>() {
  /**
   * selectName returns 0 for code and 1 for content; any other key returns -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "content")

  private val intAdapter: JsonAdapter<kotlin.Int> = moshi.adapter<kotlin.Int>(Int::class.java,
      emptySet(), "code")

  /**
   * Nested keys inside content follow whatever rules the Moshi instance's Registration adapter
   * applies.
   */
  private val registrationAdapter: JsonAdapter<Registration> =
      moshi.adapter<Registration>(Registration::class.java, emptySet(), "content")

  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("RegistrationResponse").append(')') }

  override fun fromJson(reader: JsonReader): RegistrationResponse {
    var code: Int? = null
    var content: Registration? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> content = registrationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
            "content", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value are skipped, so extra server fields do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each missing key throws only here, after endObject, with the reader's path in the message.
    return RegistrationResponse(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        content = content ?: throw Util.missingProperty("content", "content", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RegistrationResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("content")
    registrationAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}
