/*
 * Holds two optional logo strings, a default one and a dark variant.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Logo(
    val default: String?,
    val dark: String?
)
