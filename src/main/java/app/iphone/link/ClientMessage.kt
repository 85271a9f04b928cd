package app.iphone.link

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A frame between the server and the desktop client: a command, or the answer with the same [id]. */
@Serializable
data class ClientMessage(val id: String, val body: JsonElement)
