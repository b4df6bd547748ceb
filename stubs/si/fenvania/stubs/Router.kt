// Stands for the Internet as the app sees it: the proxy hands each request to the stand-in of the host it names,
// so the app keeps its own URLs. A host with no stand-in gets an error here; no request leaves the machine.
package si.fenvania.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

/** One request as the stand-ins see it: [url] carries the host the app named, not the proxy's. */
class Exchange(val method: String, val url: HttpUrl, val headers: Headers, val body: ByteArray) {
    fun header(name: String): String? = headers[name]

    /** The body as JSON; null when it is empty. Throws on a body that is not JSON. */
    fun json(): JsonElement? = body.takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(String(it, Charsets.UTF_8)) }
}

fun interface Handler {
    fun handle(exchange: Exchange): MockResponse
}

fun jsonReply(status: Int, body: JsonElement?): MockResponse = MockResponse().setResponseCode(status).apply {
    if (body != null) setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

fun bytesReply(status: Int, bytes: ByteArray, contentType: String): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", contentType).setBody(Buffer().write(bytes))

/**
 * The dispatcher of one proxy server. As a tunnel ([tunnel]) it answers CONNECT for the hosts it knows and then
 * serves the requests inside the TLS tunnel; as a plain proxy it serves absolute-form requests (http://host/path).
 */
internal class Router(private val handlers: Map<String, Handler>, private val tunnel: Boolean) : Dispatcher() {
    lateinit var server: MockWebServer

    override fun peek(): MockResponse =
        if (tunnel) MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END } else super.peek()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request it received; take this one back so that memory stays flat.
        server.takeRequest(0, TimeUnit.MILLISECONDS)
        val target = request.requestLine.split(' ').getOrElse(1) { "/" }
        if (request.method == "CONNECT") {
            val host = target.substringBeforeLast(':')
            return if (host in handlers) MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
            else MockResponse().setResponseCode(403).setBody("No stand-in for $host") // the client gives up; so does the tunnel
        }
        val url = if (target.startsWith("http://") || target.startsWith("https://")) target.toHttpUrl()
        else "https://${request.getHeader("Host").orEmpty().substringBefore(':')}$target".toHttpUrl()
        val handler = handlers[url.host]
            ?: return MockResponse().setResponseCode(502).setBody("No stand-in for ${url.host}")
        val exchange = Exchange(request.method.orEmpty(), url, request.headers, request.body.readByteArray())
        return try {
            handler.handle(exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            MockResponse().setResponseCode(500).setBody("Stand-in for ${url.host} failed: $e")
        }
    }
}
