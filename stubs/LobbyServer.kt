// Stand-in for the TableCam lobby server, which can't be had here: a small working replacement on
// mockwebserver with only what the app calls. POST /api/lobbies creates a lobby, a WebSocket on the
// root joins one and hears its participant count, POST /api/lobbies/{code}/image keeps a picture.
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LobbyServer : Dispatcher() {

    class Lobby {
        val sockets = CopyOnWriteArrayList<WebSocket>()
        val images = CopyOnWriteArrayList<ByteArray>()
    }

    val lobbies = ConcurrentHashMap<String, Lobby>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on a loopback port, a free one by default, and returns its address: http://127.0.0.1:4711. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getLoopbackAddress(), port)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        val image = Regex("/api/lobbies/([^/]+)/image").matchEntire(path)
        return when {
            request.getHeader("Upgrade") == "websocket" -> MockResponse().withWebSocketUpgrade(Member())
            request.method == "POST" && path == "/api/lobbies" -> {
                val code = generateSequence { (1..4).map { ('A'..'Z').random() }.joinToString("") }
                    .first { lobbies.putIfAbsent(it, Lobby()) == null }
                log("created lobby $code for ${JSONObject(request.body.readUtf8()).optString("name")}")
                MockResponse().setBody(JSONObject(mapOf("code" to code)).toString())
            }
            request.method == "POST" && image != null -> {
                val code = image.groupValues[1]
                val lobby = lobbies[code] ?: return MockResponse().setResponseCode(404)
                lobby.images += request.body.readByteArray()
                log("image ${lobby.images.size} for lobby $code, ${lobby.images.last().size} bytes " +
                    request.getHeader("Content-Type"))
                MockResponse()
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** One socket; it belongs to a lobby once it has sent its join message. */
    private inner class Member : WebSocketListener() {
        var code: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            if (msg.optString("type") != "join") return
            code = msg.getString("code")
            lobbies.getOrPut(code!!) { Lobby() }.sockets += webSocket
            log("${msg.optString("role")} joined lobby $code")
            announce()
        }

        override fun onClosing(webSocket: WebSocket, reason: Int, text: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) {
            if (lobbies[code ?: return]?.sockets?.remove(webSocket) != true) return
            log("a socket left lobby $code")
            announce()
        }

        private fun announce() {
            val sockets = lobbies.getValue(code!!).sockets
            val msg = JSONObject(mapOf("type" to "participant_count", "count" to sockets.size)).toString()
            sockets.forEach { it.send(msg) }
        }
    }

    private fun log(line: String) = println("[lobby server] $line")
}
