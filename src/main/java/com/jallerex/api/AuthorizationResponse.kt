/*
 * Response to authorize: a numeric code plus the Authorize payload.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorizationResponse(
    val code: Int,
    val content: Authorize
)
