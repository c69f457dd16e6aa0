package com.jallerex.api

import android.os.Build
import com.jallerex.BuildConfig
import com.jallerex.util.Store
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.util.Locale

class AppInterceptor(
    private val store: Store,
    private val onSessionInvalid: () -> Unit
) : Interceptor {

    /**
     * Built once per interceptor; Locale.US keeps the version code in ASCII digits regardless of
     * device locale.
     */
    private val userAgent: String = String.format(
        Locale.US, "%s/%d/%s (%s %s; Android/%s)",
        /* %s */ "com.jallerex",           // application id
        /* %d */ 243101039,                  // app version code
        /* %s */ BuildConfig.VERSION_NAME,   // app version name
        /* %s */ Build.MANUFACTURER,         // device manufacturer, such as 'Samsung'
        /* %s */ Build.MODEL,                // device model, like 'Galaxy S10'
        /* %s */ Build.VERSION.RELEASE       // Android version, like '14'
    )
    private val headerAcceptLanguage = "Accept-Language"
    private val headerAccept = "Accept"
    private val headerUserAgent = "User-Agent"
    private val headerAuthorization = "Authorization"

    /**
     * Null before registration. Read from the store for each request, so that the check right
     * after a registration runs as the new client (an observer of the store may not have seen it
     * yet).
     */
    private val credentials: String?
        // create basic-auth header from client-id and static app password
        get() = runBlocking { store.observeRegistration().first() }?.client?.id?.let {
            // Basic auth pairs the registered client id with a fixed app password; a
            // registration without client id clears the header.
            Credentials.basic(it, "API_PASSWORD_PLACEHOLDER")
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        // Only the language part is sent, e.g. "it" rather than "it-IT".
        builder.addHeader(headerAcceptLanguage, Locale.getDefault().language)
        builder.addHeader(headerAccept, "application/json")
        builder.addHeader(headerUserAgent, userAgent)

        // Requests made before registration, such as register itself, go out without
        // Authorization.
        credentials?.let {
            builder.addHeader(headerAuthorization, it)
        }

        val response = chain.proceed(builder.build())

        // observe unauthorized api responses
        if (response.code == Api.CODE_401_UNAUTHORIZED) {
            Timber.d("API returned HTTP 401")
            onSessionInvalid.invoke()
        }

        return response
    }
}
