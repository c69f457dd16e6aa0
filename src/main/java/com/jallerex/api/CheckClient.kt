/*
 * Describes a client by name, status and network, all required when parsed from JSON.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckClient(
        val name: String,
        val status: Status,
        val network: Network
)
