package app.iphone.link

import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.networkstore.MockRules
import ge.devtool.app.networkstore.NetworkMock

/** Builds the answers to intercept checks and the transactions of routed requests. */
object ResponseFactory {

    /** "mock" with the mock's response, or "passthrough" for a mock without one. */
    fun build(mock: NetworkMock, rules: MockRules): InterceptResponse {
        val response = mock.response ?: return InterceptResponse(action = "passthrough", delayMs = rules.delayMs)
        return InterceptResponse("mock", response.status, response.headers, response.body, delayMs = rules.delayMs)
    }

    /** The transaction of [request] sent on to the mock's `routeTo`, or to its own url without one. */
    fun build(request: InterceptRequest, mock: NetworkMock, nowMillis: Long, newId: () -> String) = NetworkTransaction(
        id = newId(),
        timestamp = nowMillis,
        method = request.method,
        url = mock.routeTo ?: request.url,
        host = request.host,
        requestHeaders = request.headers,
        requestBody = request.body,
    )

    /** "route" to the routed [transaction]'s url. */
    fun build(mock: NetworkMock, transaction: NetworkTransaction, rules: MockRules) =
        InterceptResponse(action = "route", url = transaction.url, delayMs = rules.delayMs)
}
