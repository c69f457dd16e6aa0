package com.jallerex.app

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore
import com.jallerex.api.Api
import com.jallerex.api.AppInterceptor
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "user.data",
    corruptionHandler = ReplaceFileCorruptionHandler {
        // If the preferences file can't be read, it is replaced with empty preferences, so all
        // stored values are lost rather than throwing.
        PreferencesFactory.createEmpty()
    }
)

val liveApiModule: Module = module {

    single<OkHttpClient> {
        val interceptor =
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS }
        OkHttpClient.Builder()
            .addInterceptor(get<AppInterceptor>())
            .addNetworkInterceptor(interceptor)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    single<Api> {
        Retrofit.Builder()
            .baseUrl(Uri.Builder().scheme("https").authority(Flavor.API_HOST).build().toString())
            .client(get<OkHttpClient>())
            .addConverterFactory(MoshiConverterFactory.create(get<Moshi>()))
            .build()
            .create(Api::class.java)
    }
}
