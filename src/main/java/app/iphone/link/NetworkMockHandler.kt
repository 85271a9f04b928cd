package app.iphone.link

import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.networkstore.NetworkStores
import java.util.UUID

/**
 * Bridges intercepted requests to the shared NetworkStores.
 *
 * On handleRequest:
 *   1. Logs the intercepted request to the shared network log store.
 *   2. If a mock matches: returns the mock's response, or otherwise builds a
 *      transaction for the mock, logs it and returns a response built from it.
 *   3. If no mock matches: returns the response built from the store's fallback.
 */
class NetworkMockHandler(
    private val stores: NetworkStores,
    private val pluginGate: PluginGate,
) {

    fun isNetworkEnabled(): Boolean = pluginGate.isPluginEnabled("network")

    /**
     * Records the interceptor name in the shared log store; null leaves the last one in place.
     */
    fun setInterceptor(interceptor: String?) {
        stores.logs.setInterceptor(interceptor)
    }

    /**
     * Add a provided transaction directly to the shared network log store.
     */
    fun logTransaction(transaction: NetworkTransaction) {
        stores.logs.addTransaction(transaction)
    }

    /**
     * Every request is logged before the mock lookup, so a routed mock produces two log entries:
     * the request and the routed transaction. nowMillis only stamps the routed transaction; pass a
     * fixed value for repeatable timestamps.
     */
    fun handleRequest(request: InterceptRequest, nowMillis: Long = System.currentTimeMillis()): InterceptResponse {
        val mocks = stores.mocks

        // Log the incoming request
        stores.logs.addTransaction(request.toTransaction())

        val mock = mocks.find(
            method = request.method,
            url = request.url,
            headers = request.headers,
            queryParams = request.queryParams,
            body = request.body,
            contentType = request.contentType,
        )

        // Rules are read once and applied on all three response paths, including the fallback.
        val rules = mocks.rules()

        // No mock matched → build the response from the fallback
        if (mock == null) {
            return ResponseFactory.build(mocks.fallback(), rules)
        }

        // Mock matched with a static response
        if (mock.response != null) {
            return ResponseFactory.build(mock, rules)
        }

        // Otherwise construct a transaction for the matched mock, log it,
        // then build the response from the mock and that transaction.
        val routedTransaction = ResponseFactory.build(request, mock, nowMillis) { newId() }
        // Logged before the response is built, so it is recorded even if building the response
        // throws.
        stores.logs.addTransaction(routedTransaction)

        return ResponseFactory.build(mock, routedTransaction, rules)
    }

    private fun newId() = UUID.randomUUID().toString()
}
