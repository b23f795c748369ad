// Stand-in for the vendor's mesh-config and firmware server (a host program): a small HTTP server
// on this machine's loopback address that answers GET /<path> with the file <root>/<path>, or 404.
// Its root is the folder files/ beside this file (system property smartplus.server.root), laid out
// as the server's paths: meshconfig/ holds the mesh config JSON files; firmware files and their
// list are added as files under firmware/. start() binds a free port and points the app's setting
// (Api2Service.BASE_URL_SETTING) at it.
package localserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object LocalFileServer {
    const val ROOT_SETTING = "smartplus.server.root"
    const val BASE_URL_SETTING = "smartplus.server.url"

    private var server: HttpServer? = null

    /** Starts serving (once) and returns the base URL, which is also set as the app's setting. */
    fun start(root: File = File(System.getProperty(ROOT_SETTING, "stubs/localserver/files"))): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path.removePrefix("/"))
                if (exchange.requestMethod == "GET" && file.isFile) {
                    val bytes = file.readBytes()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
            start()
        }
        server = running
        val url = "http://${running.address.hostString}:${running.address.port}/"
        System.setProperty(BASE_URL_SETTING, url)
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
