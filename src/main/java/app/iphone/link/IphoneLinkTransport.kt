package app.iphone.link

import java.net.URI
import java.net.http.HttpClient
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.future.await

/**
 * [SessionFactory] over java.net.http WebSockets. Handshake, ping/pong, and
 * frame processing are handled by the JDK client.
 */
internal class IphoneLinkTransport(
    private val connectTimeout: Duration = 3.toDuration(DurationUnit.SECONDS),
    private val maxMessageBytes: Long = 33_554_432L,
    private val maxPendingMessages: Int = 64,
) : SessionFactory {

    /** Built lazily on first use and shared by all sessions. */
    private val client: HttpClient by lazy { buildClient() }

    override suspend fun openSession(url: String): TunnelSession {
        // The queued-byte cap keeps its 64 MiB default.
        val listener = IphoneLinkListener(maxMessageBytes, maxPendingMessages)
        val future = client
            .newWebSocketBuilder()
            .connectTimeout(connectTimeout.toJavaDuration())
            .buildAsync(URI(url), listener)
        val socket = try {
            // Await a copy so coroutine cancellation cancels only the copy, leaving the handshake
            // future free to finish.
            future.copy().await()
        } catch (cause: CancellationException) {
            // Cancelling stopped only the wait on the copy; if the handshake
            // still completes, abort the orphaned socket.
            future.thenAccept { it.abort() }
            throw cause
        }
        return IphoneLinkSession(socket, listener)
    }

    private fun buildClient(): HttpClient = HttpClient
        .newBuilder()
        .connectTimeout(connectTimeout.toJavaDuration())
        .build()
}
