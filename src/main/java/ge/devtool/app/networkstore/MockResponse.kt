package ge.devtool.app.networkstore

import kotlinx.serialization.Serializable

/** The static answer of a mock. */
@Serializable
data class MockResponse(
    val status: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
