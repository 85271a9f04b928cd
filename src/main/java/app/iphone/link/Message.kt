package app.iphone.link

import kotlinx.serialization.json.JsonElement

/**
 * One frame on the live wire, already classified.
 */
sealed interface Message {
    /**
     * Who the peer is and which protocol build it speaks.
     */
    data class HelloMessage(
        val version: Int?,
        val bundleId: String?,
        val sdkVersion: String?,
    ) : Message

    /** Liveness. No body, no payload. */
    data object Ping : Message

    /** A log line, kept as a [JsonElement]. */
    data class LogMessage(val body: JsonElement) : Message

    /** A check with its id and body. */
    data class CheckRequest(val id: String, val body: JsonElement) : Message

    /** A `type` this build doesn't know. */
    data class UnknownMessage(val tag: String?) : Message
}
