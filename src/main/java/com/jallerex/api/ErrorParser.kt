/*
 * Turns any failure into display text. An HTTP error yields the message parsed from its error
 * body, and any other throwable yields its own message. When either is null, it falls back to the
 * localized general error string.
 */
package com.jallerex.api

import android.content.Context
import com.jallerex.R
import com.squareup.moshi.Moshi
import okhttp3.ResponseBody
import retrofit2.HttpException

class ErrorParser(context: Context, private val moshi: Moshi) {
    private val unknownErrorText = context.getString(R.string.error_general)

    fun getErrorMessage(t: Throwable): String {

        val message = if (t is HttpException) {
            t.response()?.errorBody()?.let {
                getErrorMessage(it)
            }
        } else {
            t.message
        }

        return message ?: unknownErrorText
    }

    private fun getErrorMessage(body: ResponseBody): String? {
        return try {
            val adapter = moshi.adapter(ErrorResponse::class.java)
            // ResponseBody.string() consumes a one-shot body. Any read or parse failure, including
            // a missing "code" or "message", becomes null so the caller falls back.
            val response = adapter.fromJson(body.string())

            response?.message
        } catch (e: Exception) {
            null
        }
    }
}
