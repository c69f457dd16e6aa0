/*
 * Request body carrying a profile key, a client name and a client type, which defaults to "4".
 */
package com.jallerex.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegistrationRequest(
    @Json(name = "profile_key")
    val profileKey: String,
    @Json(name = "client_name")
    val clientName: String,

    @Json(name = "client_type")
    val clientType: String = "4",
)
