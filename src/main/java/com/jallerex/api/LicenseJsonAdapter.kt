/*
 * Converts License values to and from a JSON object with a required "expiration" date and a
 * required boolean "valid". The date adapter is resolved from the Moshi instance when this adapter
 * is constructed, so the date's JSON form is decided by whatever LocalDate adapter that Moshi
 * provides. Reading skips unknown keys and builds the License only once both fields are present
 * and non-null.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.time.LocalDate

class LicenseJsonAdapter(moshi: Moshi) : JsonAdapter<License>() {
  private val options: JsonReader.Options = JsonReader.Options.of("expiration", "valid")

  /**
   * This lookup happens when the adapter is constructed, so a Moshi instance that cannot supply a
   * LocalDate adapter fails here rather than during parsing.
   */
  private val localDateAdapter: JsonAdapter<LocalDate> = moshi.adapter<LocalDate>(LocalDate::class.java,
      emptySet(), "expiration")

  private val booleanAdapter: JsonAdapter<kotlin.Boolean> = moshi.adapter<kotlin.Boolean>(Boolean::class.java,
      emptySet(), "valid")

  override fun toString(): String = buildString(29) {
    append("GeneratedJsonAdapter(").append("License").append(')') }

  override fun fromJson(reader: JsonReader): License {
    var expiration: LocalDate? = null
    var valid: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for "expiration" throws unexpectedNull at once, and the same holds for
        // "valid" below.
        0 -> expiration = localDateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiration",
            "expiration", reader)
        1 -> valid = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("valid", "valid",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"valid": true}, the missing "expiration" throws missingProperty here, after endObject
    // has already run.
    return License(
        expiration = expiration ?: throw Util.missingProperty("expiration", "expiration", reader),
        valid = valid ?: throw Util.missingProperty("valid", "valid", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: License?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("expiration")
    localDateAdapter.toJson(writer, value_.expiration)
    writer.name("valid")
    booleanAdapter.toJson(writer, value_.valid)
    writer.endObject()
  }
}
