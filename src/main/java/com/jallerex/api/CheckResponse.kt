/*
 * Pairs a numeric response code with the check content it carries.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckResponse(
        val code: Int,
        val content: Check
)
