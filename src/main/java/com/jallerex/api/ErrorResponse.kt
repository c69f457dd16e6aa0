package com.jallerex.api

import com.squareup.moshi.JsonClass

/**
 * Body of a failed API call; ErrorParser shows its message.
 */
@JsonClass(generateAdapter = true)
data class ErrorResponse(
    val code: Int,
    val message: String
)
