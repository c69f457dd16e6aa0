/*
 * Converts CheckResponse values to and from a JSON object with a required integer "code" and a
 * required "content" object, passing each field to an adapter taken from the shared Moshi
 * instance. Reading walks the object's names once and keeps the last value seen for each field, so
 * a repeated key overwrites the earlier one. The result is built only after the closing brace.
 * Writing always emits both fields, "code" first.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CheckResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CheckResponse>() {
  /**
   * The order of these names sets the indices that selectName returns: 0 means "code" and 1 means
   * "content", which the when in fromJson depends on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "content")

  private val intAdapter: JsonAdapter<kotlin.Int> = moshi.adapter<kotlin.Int>(Int::class.java,
      emptySet(), "code")

  private val checkAdapter: JsonAdapter<Check> = moshi.adapter<Check>(Check::class.java,
      emptySet(), "content")

  override fun toString(): String = buildString(35) {
    append("GeneratedJsonAdapter(").append("CheckResponse").append(')') }

  override fun fromJson(reader: JsonReader): CheckResponse {
    var code: Int? = null
    var content: Check? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails here at once, while a key that is absent is only caught
        // after the loop.
        0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> content = checkAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
            "content", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field that never appeared throws missingProperty here, so an object such as {"code": 200}
    // fails even though it parsed cleanly.
    return CheckResponse(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        content = content ?: throw Util.missingProperty("content", "content", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CheckResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("content")
    checkAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}
