package com.jallerex.api

import com.squareup.moshi.JsonClass

/**
 * Outer reply wrapper of register; content holds the registration.
 */
@JsonClass(generateAdapter = true)
data class RegistrationResponse(
    val code: Int,
    val content: Registration
)
