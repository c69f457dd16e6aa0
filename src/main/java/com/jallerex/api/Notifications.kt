/*
 * Holds one boolean flag, with a generated Moshi adapter.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Notifications(val enabled: Boolean)
