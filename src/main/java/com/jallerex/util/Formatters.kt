/*
 * A shared short, locale-dependent date formatter, built once and reused by callers.
 */
package com.jallerex.util

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object Formatters {
    val DATE_FORMATTER = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
}
