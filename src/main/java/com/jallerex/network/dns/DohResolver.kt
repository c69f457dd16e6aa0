/*
 * Resolves a host name to its addresses through a DNS-over-HTTPS client, as a Resolver.
 */
package com.jallerex.network.dns

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.dnsoverhttps.DnsOverHttps

import timber.log.Timber

class DohResolver(private val doh: DnsOverHttps) : Resolver {

    override suspend fun resolve(hostname: String): List<InetAddress> {
        Timber.d("Resolving $hostname...")
        // The lookup blocks on the network, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            doh.lookup(hostname).also { Timber.d("Resolved  to $it") }
        }
    }
}
