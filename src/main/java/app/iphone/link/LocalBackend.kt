package app.iphone.link

import kotlinx.serialization.json.JsonElement

/** What the link does with an app's logs and checks. */
interface LocalBackend {
    /** Whether the log was accepted. */
    fun storeLog(payload: JsonElement, plugin: String?): Boolean

    fun checkFeature(payload: JsonElement, plugin: String?): CheckReply
}
