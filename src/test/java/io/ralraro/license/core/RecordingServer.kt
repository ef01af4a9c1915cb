/*
 * An HTTP peer for tests on localhost: records each request and answers with the status and body
 * that respond gives for the request's number (0 for the first).
 */
package io.ralraro.license.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

class RecordingServer(private val respond: (Int) -> Pair<Int, String>) : AutoCloseable {
    data class Request(val path: String, val query: String?, val authorization: String?, val body: String)

    val requests = LinkedBlockingQueue<Request>()
    private val count = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(Request(exchange.requestURI.path, exchange.requestURI.query, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString()))
            val (status, body) = respond(count.getAndIncrement())
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}
