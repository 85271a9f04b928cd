package ge.devtool.app.model

import java.util.UUID
import kotlinx.serialization.Serializable

/** One request an app made and, when known, its answer. A posted one without id or timestamp gets new ones. */
@Serializable
data class NetworkTransaction(
    val id: String = UUID.randomUUID().toString(),
    /** Epoch milliseconds. */
    val timestamp: Long = System.currentTimeMillis(),
    val method: String,
    val url: String,
    val host: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestBody: String? = null,
    val status: Int? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String? = null,
)
