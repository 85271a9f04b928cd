/*
 * Tests the desktop-client relay end to end. With no WebSocket attached, the status says so and
 * commands get 503. Once a client connects on /ws, a posted command reaches it as a frame with a
 * fresh id, and the client's reply with that id becomes the HTTP answer. Leaving the socket clears
 * the attachment again.
 */
package app.iphone.link

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

class DesktopClientTest {

    @Test
    fun `an attached desktop client shows in the status and answers relayed commands`() = devtoolApp {
        // The server attaches and detaches the socket on its own side, a moment after the client.
        suspend fun awaitDesktopConnected(expected: Boolean) = withTimeout(5.seconds) {
            // Polls every 20 ms until desktopConnected equals the expected value, and fails after
            // five seconds.
            while (Json.parseToJsonElement(client.get("/api/status").bodyAsText()).jsonObject["desktopConnected"] != JsonPrimitive(expected)) delay(20)
        }
        suspend fun command() = client.post("/api/command") {
            header(TOKEN_HEADER, ServerAuth.token)
            contentType(ContentType.Application.Json)
            setBody("""{"get":"selection"}""")
        }
        awaitDesktopConnected(false)
        assertEquals(HttpStatusCode.ServiceUnavailable, command().status)

        val wsClient = createClient { install(WebSockets) }
        wsClient.webSocket("/ws", request = { header(TOKEN_HEADER, ServerAuth.token) }) {
            awaitDesktopConnected(true)
            // Sent first, this frame is not a ClientMessage; the relay still works after it, so
            // the server must skip it without closing the socket.
            send(Frame.Text("not a client message"))
            coroutineScope {
                // Runs in parallel, because the HTTP call only returns after the client below has
                // answered.
                val answer = async { command() }
                val relayed = Json.parseToJsonElement((incoming.receive() as Frame.Text).readText()).jsonObject
                assertEquals(Json.parseToJsonElement("""{"get":"selection"}"""), relayed["body"])
                val id = relayed["id"]!!.jsonPrimitive.content
                // Reusing the relayed id is what lets deliverResponse complete the waiting send.
                send(Frame.Text("""{"id":"$id","body":{"ok":1}}"""))
                assertEquals(JsonObject(mapOf("ok" to JsonPrimitive(1))), Json.parseToJsonElement(answer.await().bodyAsText()))
            }
        }
        // Leaving the webSocket block closes the socket, and the server must then drop the
        // attachment.
        awaitDesktopConnected(false)
    }
}
