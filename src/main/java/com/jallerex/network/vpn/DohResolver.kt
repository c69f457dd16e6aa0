/*
 * Forwards raw DNS query messages to one DNS-over-HTTPS server and returns its raw answer. A base
 * request built once fixes the URL and the DNS-message Accept header, and each query is posted as
 * its body. The client's DNS always yields the given server address, so the server's name is never
 * looked up. Each call also launches a client expiry check in the given scope without waiting for
 * it.
 */
package com.jallerex.network.vpn

import com.jallerex.client.ClientManager

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.dnsoverhttps.DnsOverHttps

import timber.log.Timber

class DohResolver(
    dohUrl: String,
    dohAddress: InetAddress,
    private val clientManager: ClientManager,
    private val coroutineScope: CoroutineScope
) {

    private val baseRequest = Request.Builder()
        .header("Accept", DnsOverHttps.DNS_MESSAGE.toString())
        .url(dohUrl.toHttpUrl())
        .build()

    // Every host name resolves to the fixed DoH server address
    private val client = OkHttpClient.Builder()
        .dns { _ -> listOf(dohAddress) }
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .build()

    init {
        Timber.d("Initializing ${DohResolver::class.simpleName} with dohAddress $dohAddress")
    }

    fun resolve(dnsRequest: ByteArray): ByteArray {
        val request = baseRequest.newBuilder()
            .post(dnsRequest.toRequestBody(DnsOverHttps.DNS_MESSAGE))
            .build()
        // The check runs in coroutineScope and neither delays nor affects this lookup.
        coroutineScope.launch { clientManager.checkWhenExpired() }
        Timber.d("Executing DoH request: $request}")

        try {
            // execute() blocks this thread until the response arrives, and use closes the response
            // on every path.
            client.newCall(request).execute().use {
                if (it.isSuccessful) {
                    Timber.d("Doh request was successful")
                    return it.body.bytes()
                } else {
                    Timber.e("Doh request failed with response code ${it.code} and content type ${it.body.contentType()}")
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        // On failure the original request is handed back unchanged
        return dnsRequest
    }
}
