package com.jallerex.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Status block of a checked client; only the lock message may be null.
 */
@JsonClass(generateAdapter = true)
data class Status(
        val locked: Boolean,
        @Json(name = "locked_message") val lockedMessage: String?,
        @Json(name = "office_standup") val officeStandup: Boolean
)
