/*
 * Licence state, holding an expiration date and a validity flag, and both are required in JSON.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass
import java.time.LocalDate

@JsonClass(generateAdapter = true)
data class License(
        val expiration: LocalDate,
        val valid: Boolean
)
