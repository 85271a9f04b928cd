/*
 * Converts between websocket text frames and Message values. parseMessage reads the "t" tag of a
 * JSON object and builds the matching message, falling back to UnknownMessage for unreadable
 * frames, unknown tags or missing required fields. The encode functions build outgoing frames as
 * compact JSON strings.
 */
package app.iphone.link

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The "t" tags and JSON mapping for the devscenario/interceptor wire protocol. */
internal object WireCodec {

    fun buildWsUrl(host: String, port: Int): String {
        val h = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return "ws://$h:$port/devscenario/interceptor"
    }

    /** Unparseable or unknown-tagged frames come back as [Message.UnknownMessage]. */
    fun parseMessage(text: String): Message {
        // Both malformed JSON and a top-level array or primitive end here, because jsonObject
        // throws on anything but an object.
        val obj = runCatching { wireJson.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return Message.UnknownMessage(tag = null)
        val tag = obj.string("t")
        return when (tag) {
            "hello" -> Message.HelloMessage(
                version = obj["v"]?.let { it.asPrimitive()?.intOrNull },
                bundleId = obj.string("bundleId"),
                sdkVersion = obj.string("sdkVersion"),
            )
            "log" -> obj["body"]?.let { Message.LogMessage(it) }
                ?: Message.UnknownMessage(tag)
            "check" -> {
                val id = obj.string("id")
                val body = obj["body"]
                // A check needs both an id and a body; lacking either, it becomes UnknownMessage
                // with tag "check".
                if (id != null && body != null) {
                    Message.CheckRequest(id, body)
                } else {
                    Message.UnknownMessage(tag)
                }
            }
            "ping" -> Message.Ping
            else -> Message.UnknownMessage(tag)
        }
    }

    fun encodeHello(): String = buildJsonObject {
        put("t", "hello")
        put("v", 1)
    }.toString()

    fun encodePong(): String = buildJsonObject { put("t", "pong") }.toString()

    fun encodeCheckResult(id: String, status: Int, body: JsonElement): String = buildJsonObject {
        put("t", "checkResult")
        put("id", id)
        put("status", status)
        put("body", body)
    }.toString()

    private fun JsonObject.string(key: String): String? =
        this[key]?.asPrimitive()?.contentOrNull

    /**
     * jsonPrimitive throws for objects and arrays, so nested values read as null here instead of
     * failing the parse.
     */
    private fun JsonElement.asPrimitive(): JsonPrimitive? = runCatching { jsonPrimitive }.getOrNull()
}
