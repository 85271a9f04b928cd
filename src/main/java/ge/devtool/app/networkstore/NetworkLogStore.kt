package ge.devtool.app.networkstore

import ge.devtool.app.model.NetworkTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Keeps the transactions apps report, in arrival order, and the last interceptor name. */
class NetworkLogStore {
    private val mutableState = MutableStateFlow(NetworkLogState())
    val state: StateFlow<NetworkLogState> = mutableState.asStateFlow()

    fun addTransaction(transaction: NetworkTransaction) =
        mutableState.update { it.copy(transactions = it.transactions + transaction) }

    fun clear() = mutableState.update { it.copy(transactions = emptyList()) }

    /** A null [name] leaves the last one in place. */
    fun setInterceptor(name: String?) {
        if (name != null) mutableState.update { it.copy(interceptor = name) }
    }
}
