/*
 * Carries the app version and the Android OS release sent in a check request; both default from
 * the build and the device.
 */
package com.jallerex.api

import android.os.Build
import com.jallerex.BuildConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckRequest(
        @Json(name = "client_version") val clientVersion: String = BuildConfig.VERSION_NAME,
        @Json(name = "device_version") val deviceVersion: String = Build.VERSION.RELEASE
)
