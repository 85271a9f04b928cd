/*
 * Serves /ws for the desktop client. On connect, the session is attached to the CommandRelay. Each
 * text frame is then decoded as a ClientMessage and handed to deliverResponse. The session is
 * detached when the incoming channel ends.
 */
package app.iphone.link

import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

/** WebSocket route for the desktop client. */
object WebSocketRoute {

    /**
     * Installs `/ws`: attaches the desktop socket, decodes inbound frames and
     * delegates them to [commandRelay], detaching on close.
     */
    fun installDesktopSocket(route: Route, commandRelay: CommandRelay) {
        route.webSocket("/ws") {
            AppLogger.i("WebSocketRoute", "desktop client connected")
            commandRelay.attachSession(this)
            try {
                for (frame in incoming) {
                    // Binary, ping and other non-text frames are skipped without logging.
                    if (frame is Frame.Text) {
                        val text = frame.readText()
                        try {
                            // A malformed frame is logged and dropped inside this inner try, so
                            // one bad message does not end the loop or close the socket.
                            val message = wireJson.decodeFromString(ClientMessage.serializer(), text)
                            commandRelay.deliverResponse(message)
                        } catch (e: Exception) {
                            AppLogger.e("WebSocketRoute", "failed to parse WebSocket message", e)
                        }
                    }
                }
            } finally {
                AppLogger.i("WebSocketRoute", "desktop client disconnected")
                // Running in finally, the detach happens whether the loop ends normally or by
                // exception, so the relay stops holding this session.
                commandRelay.detachSession(this)
            }
        }
    }
}
