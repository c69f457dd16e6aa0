/*
 * Maps the certificate block of a registration between JSON and SslCertificate. url goes through a
 * nullable String adapter and install through the Boolean adapter. Unknown keys are skipped. The
 * object is built only after its closing brace, which is where a missing install is detected.
 */
package com.jallerex.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Adapter for SslCertificate; url may be null or absent, install is required.
 */
class SslCertificateJsonAdapter(moshi: Moshi) : JsonAdapter<SslCertificate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url", "install")

  private val nullableStringAdapter: JsonAdapter<kotlin.String?> =
      moshi.adapter<kotlin.String?>(String::class.java, emptySet(), "url")

  private val booleanAdapter: JsonAdapter<kotlin.Boolean> = moshi.adapter<kotlin.Boolean>(Boolean::class.java,
      emptySet(), "install")

  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("SslCertificate").append(')') }

  override fun fromJson(reader: JsonReader): SslCertificate {
    var url: String? = null
    var install: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check here, so a JSON null for url and an absent url both leave url
        // null.
        0 -> url = nullableStringAdapter.fromJson(reader)
        // An install value that is JSON null fails here at once. An install key that is absent
        // fails after endObject instead.
        1 -> install = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("install",
            "install", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The unknown key's value is consumed whole, including any nested structure.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SslCertificate(
        url = url,
        install = install ?: throw Util.missingProperty("install", "install", reader)
    )
  }

  /**
   * Null is refused rather than written; wrap the adapter with nullSafe() to allow it.
   */
  override fun toJson(writer: JsonWriter, value_: SslCertificate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.name("install")
    booleanAdapter.toJson(writer, value_.install)
    writer.endObject()
  }
}
