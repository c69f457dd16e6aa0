/*
 * Bundles client, notifications, license and white-label data; the last is read from the JSON key
 * "whitelabel".
 */
package com.jallerex.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Check(
        val client: CheckClient,
        val notifications: Notifications,
        val license: License,
        @Json(name = "whitelabel") val whiteLabel: WhiteLabel
)
