/*
 * Moshi adapter that converts LocalDate to and from ISO date strings.
 */
package com.jallerex.util

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class Converters {

    @ToJson
    fun fromLocalDate(src: LocalDate): String {
        return DateTimeFormatter.ISO_DATE.format(src)
    }

    /**
     * Null or empty JSON strings become null instead of failing to parse.
     */
    @FromJson
    fun toLocalDate(str: String?): LocalDate? =
        if (str.isNullOrEmpty()) null else LocalDate.from(DateTimeFormatter.ISO_DATE.parse(str))
}
