/*
 * Immutable value that keeps a profile key, client name and PIN together.
 */
package com.jallerex.util

data class DefaultCredentials(
    val profileKey: String,
    val clientName: String,
    val pin: String
)
