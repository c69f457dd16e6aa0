/*
 * Converts Logo values to and from a JSON object with two optional string fields, "default" and
 * "dark". Unlike the other adapters here, it never throws for an absent or null field; either case
 * leaves that property null. Unknown keys are skipped, and writing always emits both names,
 * writing JSON null where a value is absent.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LogoJsonAdapter(moshi: Moshi) : JsonAdapter<Logo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("default", "dark")

  /**
   * A single nullable String adapter serves both fields, and the "default" argument only labels
   * it.
   */
  private val nullableStringAdapter: JsonAdapter<kotlin.String?> =
      moshi.adapter<kotlin.String?>(String::class.java, emptySet(), "default")

  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("Logo").append(')') }

  override fun fromJson(reader: JsonReader): Logo {
    var default: String? = null
    var dark: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No null check is made here, so an explicit null and an absent key give the same result.
        0 -> default = nullableStringAdapter.fromJson(reader)
        1 -> dark = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any combination of present fields is accepted, including an empty object {}, which gives
    // Logo(null, null).
    return Logo(
        default = default,
        dark = dark
    )
  }

  override fun toJson(writer: JsonWriter, value_: Logo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("default")
    nullableStringAdapter.toJson(writer, value_.default)
    writer.name("dark")
    nullableStringAdapter.toJson(writer, value_.dark)
    writer.endObject()
  }
}
