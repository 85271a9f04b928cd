/*
 * Adapts one WebSocket and its listener into a tunnel session: receive takes queued messages from
 * the listener's channel, send writes each text as one final frame, and close ends both.
 */
package app.iphone.link

import java.net.http.WebSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Text-frame session over one WebSocket; sends are serialized by a mutex. */
internal class IphoneLinkSession(
    private val socket: WebSocket,
    private val listener: IphoneLinkListener,
) : TunnelSession {

    private val sendLock = Mutex()

    override suspend fun receive(): String? {
        val incoming = listener.messages.receiveCatching().getOrNull()
            ?: return null
        // Frees this message's count and bytes against the listener's caps, which can resume reads
        // paused by backpressure.
        listener.onMessageConsumed(socket, incoming)
        return incoming.text
    }

    override suspend fun send(text: String) {
        sendLock.withLock { socket.sendText(text, true).await() }
    }

    override fun close() {
        listener.messages.close()
        // The socket is aborted once the close frame completes, fails, or passes one second.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "")
            .orTimeout(1, TimeUnit.SECONDS)
            .whenComplete { _, _ -> socket.abort() }
    }
}
