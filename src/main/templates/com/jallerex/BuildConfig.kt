package com.jallerex

import java.time.Instant
import java.util.Date

/**
 * Made by the build from src/main/templates: the app's version and the time of the build.
 */
object BuildConfig {
    /**
     * The build fills these placeholders in from src/main/templates.
     */
    const val VERSION_NAME = "${project.version}"
    /**
     * Instant.parse needs an ISO-8601 instant; any other text fails when the object is first used.
     */
    val VERSION_BUILD_DATE: Date = Date.from(Instant.parse("${build.date}"))
}
