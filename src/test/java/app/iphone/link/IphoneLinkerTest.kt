/*
 * Runs one IphoneLinker, through the stubs/usb-tunnel command, against a local Netty server that
 * plays the app on the phone. It checks the whole exchange: the desktop's hello comes first, and a
 * check is answered from the mocks. An unknown frame gets no reply, and a ping gets a pong. The
 * linker reports CONNECTED with the app's bundle id and SDK version, and the app's log is stored
 * under an ios interceptor name.
 */
package app.iphone.link

import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class IphoneLinkerTest {

    @Test
    fun `the link says hello, stores the app's log and answers its check and ping`() = runBlocking {
        val stores = storesWithMocks("""{"mocks": [{"id": "user", "url": "/users/1", "response": {"status": 201, "body": "Ann"}}]}""")
        val registry = StoreRegistry(stores)
        // The fake app's port, found by opening and closing a socket on port 0.
        val appPort = ServerSocket(0).use { it.localPort }
        // Unlimited channels, so the app's handler never suspends on send and the state callback's
        // trySend always succeeds.
        val received = Channel<String>(Channel.UNLIMITED)
        // Plays the app on the phone: waits for the desktop's hello, answers, then sends its frames.
        val app = embeddedServer(Netty, port = appPort, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                webSocket("/devscenario/interceptor") {
                    for (frame in incoming) {
                        val text = (frame as Frame.Text).readText()
                        received.send(text)
                        // The app replies only after the desktop's hello, then sends its five
                        // frames in a row.
                        if (text.contains("\"hello\"")) {
                            send(Frame.Text("""{"t":"hello","v":1,"bundleId":"com.example.shop","sdkVersion":"2.3"}"""))
                            send(Frame.Text("""{"t":"log","body":{"method":"GET","url":"https://phone/a"}}"""))
                            send(Frame.Text("""{"t":"check","id":"c1","body":{"method":"GET","url":"https://api/users/1"}}"""))
                            send(Frame.Text("""{"t":"mystery"}"""))
                            send(Frame.Text("""{"t":"ping"}"""))
                        }
                    }
                }
            }
        }.start(wait = false)
        val states = Channel<IphoneLinkState>(Channel.UNLIMITED)
        // Built the same way as in main, except for the stub tunnel command, a 100 ms retry and
        // the fake app's port.
        val config = LinkConfig(
            UsbTunnel(listOf("stubs/usb-tunnel")),
            IphoneLinkTransport(),
            MessageRouter(LinkFrameHandler(registry.mockHandler)),
            Dispatchers.IO,
            LinkTiming(retry = 100.milliseconds),
            System::currentTimeMillis,
            appPort,
        )
        // The linker runs in its own coroutine, so the test can wait on the channels and cancel it
        // at the end.
        val link = launch(Dispatchers.IO) { IphoneLinker("udid-1", "Test iPhone", config) { states.trySend(it) }.start() }
        try {
            withTimeout(20.seconds) {
                // The hello is the first frame the app receives. The log gets no reply, so the
                // check's result comes next.
                assertEquals("""{"t":"hello","v":1}""", received.receive())
                val checkResult = Json.parseToJsonElement(received.receive()).jsonObject
                assertEquals("checkResult", checkResult["t"]?.jsonPrimitive?.content)
                assertEquals("c1", checkResult["id"]?.jsonPrimitive?.content)
                // The reply's own status is 200, while the mock's answer sits inside body, whose
                // body field is "Ann".
                assertEquals(200, checkResult["status"]?.jsonPrimitive?.content?.toInt())
                assertEquals("Ann", checkResult["body"]?.jsonObject?.get("body")?.jsonPrimitive?.content)
                // The unknown frame gets no reply, so the next one is the ping's.
                assertEquals("""{"t":"pong"}""", received.receive())

                // States arrive in order; earlier phases are skipped until CONNECTED shows up.
                var state = states.receive()
                while (state.phase != TunnelState.CONNECTED) state = states.receive()
                assertEquals(IphoneLinkState("udid-1", "Test iPhone", TunnelState.CONNECTED, "com.example.shop", "2.3"), state)
                // Waits on the store's flow, because the log is stored on the linker's coroutine,
                // not the test's.
                val logs = stores.logs.state.first { log -> log.transactions.any { it.url == "https://phone/a" } }
                assertEquals("ios/2.3", logs.interceptor)
            }
        } finally {
            // Runs even when an assertion fails, so neither the linker nor the fake app outlives
            // the test.
            link.cancel()
            app.stop(0, 0)
        }
    }
}
