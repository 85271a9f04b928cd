/*
 * Carries a request an app asks about and turns it into a NetworkTransaction for the log;
 * queryParams and contentType stay out of it.
 */
package app.iphone.link

import ge.devtool.app.model.NetworkTransaction
import kotlinx.serialization.Serializable

/** A request an app asks about before sending it. */
@Serializable
data class InterceptRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val queryParams: Map<String, String> = emptyMap(),
    val body: String? = null,
    val contentType: String? = null,
    val host: String? = null,
) {
    /**
     * The transaction's id and timestamp come from NetworkTransaction's defaults.
     */
    fun toTransaction(): NetworkTransaction =
        NetworkTransaction(method = method, url = url, host = host, requestHeaders = headers, requestBody = body)
}
