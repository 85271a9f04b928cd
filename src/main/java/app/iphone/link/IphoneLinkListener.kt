package app.iphone.link

import ge.devtool.app.storage.AppLogger
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel

/**
 * Receives the tunnel's text messages. Reading continues only while both the
 * queued message count and the queued byte total are under their caps; above
 * either cap the socket stops requesting more until the consumer drains. A
 * single message larger than [maxMessageBytes] closes the link.
 */
internal class IphoneLinkListener(
    private val maxMessageBytes: Long,
    private val maxPending: Int,
    /**
     * Total text bytes that may be queued undrained. Above this the read stops
     * requesting more until queued messages are consumed.
     */
    private val maxBufferedBytes: Long = 67_108_864L,
) : WebSocket.Listener {

    val messages = Channel<LabeledTimestamp>(maxPending)

    private val pendingCount = AtomicInteger()
    private val pendingBytes = AtomicLong()
    private val readPaused = AtomicBoolean(false)

    // Accumulates the fragments of a single message.
    private val textBuffer = StringBuilder()
    private var textBytes = 0L

    fun onMessageConsumed(socket: WebSocket, message: LabeledTimestamp) {
        pendingCount.decrementAndGet()
        pendingBytes.addAndGet(-message.byteCount)
        // Only the caller that flips the flag from true to false requests, so one pause yields one
        // resume.
        if (canRequest() && readPaused.compareAndSet(true, false)) {
            socket.request(1)
        }
    }

    private fun onMessageQueued(socket: WebSocket, bytes: Long) {
        pendingCount.incrementAndGet()
        pendingBytes.addAndGet(bytes)
        if (canRequest()) {
            socket.request(1)
        } else {
            readPaused.set(true)
            // Re-check after setting the flag. If the consumer drained between the first check and
            // the set, its compareAndSet found the flag false and skipped the request, and reading
            // would stall.
            if (canRequest() && readPaused.compareAndSet(true, false)) {
                socket.request(1)
            }
        }
    }

    private fun canRequest(): Boolean =
        pendingCount.get() < maxPending && pendingBytes.get() < maxBufferedBytes

    override fun onOpen(webSocket: WebSocket) {
        webSocket.request(1)
    }

    override fun onText(
        webSocket: WebSocket,
        data: CharSequence,
        last: Boolean,
    ): CompletionStage<*>? {
        // The limit applies to the whole message, summed across its fragments rather than checked
        // per fragment.
        textBytes += utf8Length(data)
        if (textBytes > maxMessageBytes) {
            AppLogger.w(
                "IphoneLinkTransport",
                "A message from the iPhone passed $maxMessageBytes bytes; closing the link",
            )
            // Drop the partial text, because the link is closing and none of it reaches the
            // consumer.
            textBuffer.setLength(0)
            messages.close()
            webSocket.abort()
            return null
        }

        textBuffer.append(data)
        if (last) {
            val byteWeight = textBytes
            val text = textBuffer.toString()
            messages.trySend(LabeledTimestamp(text, byteWeight))
            textBuffer.setLength(0)
            textBytes = 0L
            onMessageQueued(webSocket, byteWeight)
        } else {
            // Fragments of an unfinished message are requested without checking the caps, since
            // the per-message limit already bounds them.
            webSocket.request(1)
        }
        return null
    }

    override fun onBinary(
        webSocket: WebSocket,
        data: ByteBuffer,
        last: Boolean,
    ): CompletionStage<*>? {
        // Binary frames are discarded, but the next frame must still be requested or reading
        // halts.
        webSocket.request(1)
        return null
    }

    override fun onClose(
        webSocket: WebSocket,
        statusCode: Int,
        reason: String,
    ): CompletionStage<*>? {
        messages.close()
        return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable) {
        messages.close()
    }

    companion object {
        /** UTF-8 length with no intermediate byte array. */
        private fun utf8Length(sequence: CharSequence): Long {
            var bytes = 0L
            var i = 0
            while (i < sequence.length) {
                val code = sequence[i]
                // Each surrogate counts 2, so a pair counts 4: "a" is 1, "é" is 2, "€" is 3 and an
                // emoji pair is 4.
                bytes += when {
                    code.code < 0x80 -> 1
                    code.code < 0x800 -> 2
                    code.isSurrogate() -> 2
                    else -> 3
                }
                i++
            }
            return bytes
        }
    }
}
