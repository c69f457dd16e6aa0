/*
 * Stand-in for the DNS-filtering service's API server, which can't be had here: POST
 * /panel/clientshield/register, /check and /authorize in the JSON shapes of com.jallerex.api,
 * wrapped as {"code", "content"}, over loopback HTTP. Its profiles (key, PIN, lock and
 * office-standup flags, lock message, certificate, DoH URL and address, logos) come from the data
 * file it is started with; GET /files/NAME serves the files beside that data file (logos).
 * It stands in for the licence server too, which always refuses: every check answers
 * license.valid = false.
 */
package stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ApiServer(port: Int, private val data: File) : Closeable {

    private class ApiError(val status: Int, message: String) : Exception(message)

    private class Client(val name: String, val profile: Map<String, Any?>)

    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val profiles: List<Map<String, Any?>> = moshi.adapter<List<Map<String, Any?>>>(
        Types.newParameterizedType(List::class.java, Map::class.java)).fromJson(data.readText())!!
    private val clients = ConcurrentHashMap<String, Client>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/panel/clientshield/register") { call(it) { body -> register(body) } }
        server.createContext("/panel/clientshield/check") { exchange -> call(exchange) { check(client(exchange)) } }
        server.createContext("/panel/clientshield/authorize") { exchange ->
            call(exchange) { body -> authorize(client(exchange), body) }
        }
        server.createContext("/files/") { exchange ->
            val file = File(data.parentFile, exchange.requestURI.path.removePrefix("/files/"))
            exchange.use {
                if (file.isFile && file.parentFile == data.parentFile) {
                    it.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(it.responseBody) }
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
        server.start()
    }

    private fun register(body: Map<String, Any?>): Map<String, Any?> {
        val profile = profiles.find { it["profile_key"] == body["profile_key"] }
            ?: throw ApiError(400, "Unknown profile key")
        val id = UUID.randomUUID().toString()
        clients[id] = Client(body["client_name"] as String, profile)
        return mapOf("client" to mapOf("id" to id, "ssl_certificate" to mapOf(
            "url" to profile["certificate_url"], "install" to profile["certificate_install"])))
    }

    private fun check(client: Client): Map<String, Any?> = client.profile.let { profile ->
        mapOf(
            "client" to mapOf(
                "name" to client.name,
                "status" to mapOf(
                    "locked" to profile["locked"],
                    "locked_message" to profile["locked_message"],
                    "office_standup" to profile["office_standup"]),
                "network" to mapOf(
                    "remote_doh" to profile["doh_url"],
                    "remote_ip" to profile["doh_ip"],
                    "source_ip" to profile["source_ip"])),
            "notifications" to mapOf("enabled" to profile["notifications"]),
            "license" to mapOf("expiration" to profile["license_expiration"], "valid" to false),
            "whitelabel" to mapOf("oem_logo" to mapOf("default" to profile["logo"], "dark" to profile["logo_dark"])))
    }

    private fun authorize(client: Client, body: Map<String, Any?>) =
        mapOf("authorized" to ((body["pin"] as Number).toInt() == (client.profile["pin"] as Number).toInt()))

    /**
     * The client whose id the Basic auth names; an unknown one is answered with 401.
     */
    private fun client(exchange: HttpExchange): Client {
        val credentials = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)) }
        return credentials?.let { clients[it.substringBefore(':')] } ?: throw ApiError(401, "Unknown client")
    }

    private fun call(exchange: HttpExchange, handle: (Map<String, Any?>) -> Map<String, Any?>) = exchange.use {
        val (status, reply) = try {
            if (it.requestMethod != "POST") throw ApiError(405, "Method not allowed")
            200 to mapOf("code" to 200, "content" to handle(json.fromJson(it.requestBody.reader().readText())!!))
        } catch (e: ApiError) {
            e.status to mapOf("code" to e.status, "message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("code" to 500, "message" to e.toString())
        }
        val bytes = json.toJson(reply).toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
