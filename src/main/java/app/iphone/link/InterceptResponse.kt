package app.iphone.link

import kotlinx.serialization.Serializable

/**
 * What the app does with a request: [action] "mock" answers with [status], [headers] and [body];
 * "route" sends it to [url] instead; "passthrough" lets it go as it is. [delayMs] comes from the rules.
 */
@Serializable
data class InterceptResponse(
    val action: String,
    val status: Int? = null,
    val headers: Map<String, String>? = null,
    val body: String? = null,
    val url: String? = null,
    val delayMs: Long = 0,
)
