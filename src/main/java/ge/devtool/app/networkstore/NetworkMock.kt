package ge.devtool.app.networkstore

import kotlinx.serialization.Serializable

/**
 * A mock the user defined: the conditions a request must meet (each one that is set), then either a
 * static [response] or, without one, [routeTo], the URL the request goes to instead.
 */
@Serializable
data class NetworkMock(
    val id: String = "",
    /** Any method when absent; case is ignored. */
    val method: String? = null,
    /** The request URL contains it. */
    val url: String? = null,
    /** Each one present with that value. */
    val headers: Map<String, String> = emptyMap(),
    val queryParams: Map<String, String> = emptyMap(),
    /** The request body contains it. */
    val body: String? = null,
    /** The request's content type starts with it. */
    val contentType: String? = null,
    val response: MockResponse? = null,
    val routeTo: String? = null,
)
