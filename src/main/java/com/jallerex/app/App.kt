/*
 * Sets up the app's Koin dependency graph and its app-wide services at startup. A preferences
 * DataStore backs Store, and one Moshi with Converters serves Retrofit. The live API module builds
 * an OkHttpClient around AppInterceptor and creates the Retrofit Api on it. onCreate starts Koin
 * with the flavor modules plus appModule, initializes notifications and Mavericks, then requests a
 * security provider update in the background.
 */
package com.jallerex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.airbnb.mvrx.Mavericks
import com.google.android.gms.security.ProviderInstaller
import com.jallerex.NotificationUtil
import com.jallerex.api.Api
import com.jallerex.api.AppInterceptor
import com.jallerex.api.ErrorParser
import com.jallerex.client.ClientManager
import com.jallerex.network.dns.DohResolver
import com.jallerex.network.dns.PlatformResolver
import com.jallerex.util.Converters
import com.jallerex.util.Network
import com.jallerex.util.Store
import com.jallerex.vpn.app.DevTools
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.dnsoverhttps.DnsOverHttps
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

/**
 * Corrupt preference files are replaced with empty preferences rather than failing reads, so saved
 * values are lost but the store stays usable; the delegate keeps a single DataStore per process
 * for this name.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "user.data",
    corruptionHandler = ReplaceFileCorruptionHandler {
        emptyPreferences()
    }
)

val liveApiModule: Module = module {

    // AppInterceptor runs as an application interceptor, once per call, while header logging is a
    // network interceptor and so sees each network request, including redirects and retries.
    single<OkHttpClient> {
        val interceptor =
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS }
        OkHttpClient.Builder()
            .addInterceptor(get<AppInterceptor>())
            .addNetworkInterceptor(interceptor)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // Bodies are converted with the shared Moshi, so the adapters added from Converters apply to
    // every Api call.
    single<Api> {
        Retrofit.Builder()
            // The system property api.url, when set, points the app at another server (the stand-in).
            .baseUrl(System.getProperty("api.url") ?: Uri.Builder().scheme("https").authority(Flavor.API_HOST).build().toString())
            .client(get<OkHttpClient>())
            .addConverterFactory(MoshiConverterFactory.create(get<Moshi>()))
            .build()
            .create(Api::class.java)
    }
}

class App : Application(), SingletonImageLoader.Factory {

    override fun onCreate() {
        super.onCreate()

        DevTools.setup()
        // ClientManager is marked createdAtStart, so it is built here during startKoin rather than
        // on first use.
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@App)
            modules(Flavor.modules + appModule)
        }
        NotificationUtil.setupNotificationChannels(this)

        Mavericks.initialize(
            this,
        )

        // The provider update runs asynchronously; a failed install or an exception is only logged
        // and never stops startup.
        try {
            @Suppress("Deprecation")
            ProviderInstaller.installIfNeededAsync(
                this,
                object : ProviderInstaller.ProviderInstallListener {
                    override fun onProviderInstalled() {}

                    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                        Timber.w("ProviderInstaller failed with code $errorCode")
                    }
                },
            )
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Images load through a separate default OkHttpClient, so image requests bypass AppInterceptor
     * and the API header logging.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(this)
            .components {
                add(OkHttpNetworkFetcherFactory(callFactory = { OkHttpClient.Builder().build() }), coil3.Uri::class)
            }.build()

    private val appModule =
        module {
            single {
                androidApplication().dataStore
            }
            // Moshi and Store are singles, so every consumer shares one Moshi and one Store over
            // the same DataStore instance.
            single { Moshi.Builder().add(get<Converters>()).build() }
            single { Store(get<Context>().dataStore, get()) }
            single { Converters() }
            singleOf(::ClientManager) { createdAtStart() }

            single { ErrorParser(get(), get()) }

            single { Network(get()) }

            single { AppInterceptor(get(), {}) }

            // Builds a DNS-over-HTTPS resolver that sends queries as POST, through its own client
            // limited to HTTP/2 or HTTP/1.1 and logging headers.
            single {
                val logger =
                    HttpLoggingInterceptor()
                logger.level = HttpLoggingInterceptor.Level.HEADERS
                val client =
                    OkHttpClient
                        .Builder()
                        .addNetworkInterceptor(logger)
                        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                        .build()
                val url = "".toHttpUrl()
                DnsOverHttps
                    .Builder()
                    .client(client)
                    .url(url)
                    .post(true)
                    .build()
            }
            // Each single here is created lazily on its first lookup.
            single { DohResolver(get()) }
            single { PlatformResolver() }
            single { androidContext().getSystemService(android.app.DownloadManager::class.java) }
        }
}
