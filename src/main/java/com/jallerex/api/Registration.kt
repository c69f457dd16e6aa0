/*
 * Wraps one RegistrationClient under the JSON key client.
 */
package com.jallerex.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Registration(val client: RegistrationClient)
