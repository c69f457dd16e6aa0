/*
 * Resolves a host name with the system resolver and returns every address it reports.
 */
package com.jallerex.network.dns

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class PlatformResolver : Resolver {

    override suspend fun resolve(hostname: String): List<InetAddress> {
        Timber.d("Resolving $hostname...")
        // getAllByName blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            InetAddress.getAllByName(hostname).toList().also { Timber.d("Resolved  to $it") }
        }
    }
}
