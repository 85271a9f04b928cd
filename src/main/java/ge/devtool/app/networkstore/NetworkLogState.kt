package ge.devtool.app.networkstore

import ge.devtool.app.model.NetworkTransaction
import kotlinx.serialization.Serializable

/** The stored transactions in arrival order and the last interceptor name. */
@Serializable
data class NetworkLogState(
    val transactions: List<NetworkTransaction> = emptyList(),
    val interceptor: String? = null,
)
