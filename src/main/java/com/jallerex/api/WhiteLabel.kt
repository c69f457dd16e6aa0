package com.jallerex.api

import com.squareup.moshi.JsonClass

/**
 * White-label data of a check reply; the JSON key of logo is "oem_logo".
 */
@JsonClass(generateAdapter = true)
data class WhiteLabel(val logo: Logo?)
