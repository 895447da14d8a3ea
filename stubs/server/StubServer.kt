// Stand-in for the SDK's settings server and a file host, on loopback: GET /service/settings/v3/ answers
// with the JSON of a settings file; any other path is a file of the folder, a Range of bytes=N- answered by 206.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StubServer(port: Int, private val folder: File, private val settings: File = File("stubs/settings.json")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://localhost:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = if (path == "/service/settings/v3/") settings else File(folder, path)
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        val bytes = file.readBytes()
        // Only the start of a Range is read, so bytes=N-M is answered with everything from N to
        // the end.
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt()
        val from = range ?: 0
        if (from >= bytes.size && range != null) return exchange.sendResponseHeaders(416, -1)
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (bytes.size > from) bytes.size - from.toLong() else -1)
        exchange.responseBody.write(bytes, from, bytes.size - from)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println("Stand-in server on ${StubServer(args[0].toInt(), File(args[1])).url}, files from ${args[1]}")
        }
    }
}
