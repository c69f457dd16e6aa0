package com.jallerex.api

import com.squareup.moshi.JsonClass

/**
 * Root certificate of a registration; install says whether the device must install it from url.
 */
@JsonClass(generateAdapter = true)
data class SslCertificate(
    val url: String?,
    val install: Boolean
)
