package app.iphone.link

import kotlinx.serialization.json.JsonElement

/**
 * The app's answer to a check: the `status` code and the `body` that go with it.
 */
data class CheckReply(val status: Int, val body: JsonElement)
