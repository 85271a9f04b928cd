package app.iphone.link

import ge.devtool.app.model.wireJson
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement

/** Relays commands to the attached desktop client and hands its answers back. */
class CommandRelay {
    private val session = AtomicReference<WebSocketSession?>()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()

    val isAttached: Boolean
        get() = session.get() != null

    fun attachSession(session: WebSocketSession) = this.session.set(session)

    /** Clears only the session that is attached. */
    fun detachSession(session: WebSocketSession) {
        this.session.compareAndSet(session, null)
    }

    /** Sends [command] to the desktop client and suspends until the answer with its id comes back. */
    suspend fun send(command: JsonElement): JsonElement {
        val target = checkNotNull(session.get()) { "No desktop client is attached." }
        val message = ClientMessage(UUID.randomUUID().toString(), command)
        val answer = CompletableDeferred<JsonElement>()
        pending[message.id] = answer
        try {
            target.send(Frame.Text(wireJson.encodeToString(ClientMessage.serializer(), message)))
            return answer.await()
        } finally {
            pending.remove(message.id)
        }
    }

    /** Completes the command that [message] answers. */
    fun deliverResponse(message: ClientMessage) {
        pending[message.id]?.complete(message.body)
    }
}
