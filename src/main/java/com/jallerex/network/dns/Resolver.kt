/*
 * Suspending host-name lookup, implemented by the DoH and platform resolvers.
 */
package com.jallerex.network.dns

import java.net.InetAddress

interface Resolver {

    suspend fun resolve(hostname: String): List<InetAddress>
}
