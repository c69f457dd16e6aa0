/*
 * Pairs a client id with its SslCertificate, serialised as id and ssl_certificate.
 */
package com.jallerex.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegistrationClient(
    val id: String,
    @Json(name = "ssl_certificate")
    val sslCertificate: SslCertificate,
)
