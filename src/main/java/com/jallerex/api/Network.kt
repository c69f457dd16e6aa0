/*
 * Network settings read from JSON, with properties mapped to snake_case keys. Only "remote_doh" is
 * required, and the two IP fields default to null.
 */
package com.jallerex.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Network(
        @Json(name = "remote_doh")
        val dohUrl: String,
        @Json(name = "remote_ip")
        val dohIp: String? = null,
        @Json(name = "source_ip")
        val sourceIp: String? = null
)
