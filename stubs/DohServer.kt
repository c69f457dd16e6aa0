/*
 * Stand-in for the DNS-filtering service's DNS-over-HTTPS resolver, over loopback HTTP: it answers
 * DNS wire-format queries POSTed as application/dns-message from the table of names and IPv4
 * addresses it is started with (a file of "name address" lines); unknown names get NXDOMAIN.
 * dnsjava reads and writes the messages.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type

class DohServer(port: Int, names: File) : Closeable {

    private val table: Map<Name, InetAddress> = names.readLines().filter { it.isNotBlank() }.associate {
        val (name, address) = it.trim().split(Regex("\\s+"))
        Name.fromString(name, Name.root) to InetAddress.getByName(address)
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/dns-query") { exchange ->
            exchange.use {
                // Only POST is answered; DNS-over-HTTPS servers also take queries by GET, which
                // get 415 here.
                if (it.requestMethod != "POST" || it.requestHeaders.getFirst("Content-Type") != "application/dns-message") {
                    it.sendResponseHeaders(415, -1)
                } else {
                    val answer = answer(Message(it.requestBody.readBytes())).toWire()
                    it.responseHeaders.add("Content-Type", "application/dns-message")
                    it.sendResponseHeaders(200, answer.size.toLong())
                    it.responseBody.write(answer)
                }
            }
        }
        server.start()
    }

    private fun answer(query: Message) = Message(query.header.id).apply {
        header.setFlag(Flags.QR.toInt())
        header.setFlag(Flags.RA.toInt())
        if (query.header.getFlag(Flags.RD.toInt())) header.setFlag(Flags.RD.toInt())
        val question = query.question
        addRecord(question, Section.QUESTION)
        val address = table[question.name]
        when {
            address == null -> header.rcode = Rcode.NXDOMAIN
            question.type == Type.A -> addRecord(ARecord(question.name, DClass.IN, 60, address), Section.ANSWER)
        }
    }

    override fun close() = server.stop(0)
}
