package app.iphone.link

import kotlinx.serialization.json.JsonElement

/** What the link does with an app's logs and checks. */
interface LocalBackend {
    /** Whether the log was accepted. */
    fun storeLog(payload: JsonElement, platformTag: String?): Boolean

    fun checkRequest(payload: JsonElement, platformTag: String?): CheckReply
}
