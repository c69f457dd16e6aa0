/*
 * Opens a URL through an ACTION_VIEW intent, logging instead of throwing when parsing or starting
 * the activity fails.
 */
package com.jallerex.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

fun Context.openUrl(url: String) {
    try {
        val uri = Uri.parse(url)
        Timber.d("Opening URL $uri")

        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    } catch (e: Exception) {
        Timber.e(e)
    }
}
