/*
 * Request body for authorize; type falls back to "disable" when omitted.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorizationRequest(
    val pin: Int,
    val type: String = "disable"
)
