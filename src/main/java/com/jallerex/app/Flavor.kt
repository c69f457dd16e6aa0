/*
 * Holds flavor settings: the API host used for the Retrofit base URL, the Koin modules to load,
 * and default credentials.
 */
package com.jallerex.app

import com.jallerex.util.DefaultCredentials
import org.koin.core.module.Module

class Flavor {
    companion object {
        const val API_HOST = "api.dns-filter.example"

        val modules: List<Module> = listOf(liveApiModule)

        val defaultCredentials = DefaultCredentials("", "", "")

        const val DOH_TEST_URL = ""
    }
}
