/*
 * Payload of an authorize response: whether the request was authorized.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Authorize(
    val authorized: Boolean
)
