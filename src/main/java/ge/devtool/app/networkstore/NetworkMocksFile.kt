package ge.devtool.app.networkstore

import kotlinx.serialization.Serializable

/** The contents of `network-mocks.json`; every part may be left out. */
@Serializable
data class NetworkMocksFile(
    val mocks: List<NetworkMock> = emptyList(),
    /** Without a response, the fallback lets the request pass through. */
    val fallback: NetworkMock = NetworkMock(),
    val rules: MockRules = MockRules(),
)
