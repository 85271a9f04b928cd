/*
 * Serves HTTP endpoints for recording and reading network traffic. Log routes pass posted
 * transactions to the mock handler, return the log store's current state, or clear it. Stream
 * routes record only the posted stream's id. Both route groups apply the "network" plugin guard
 * before their handlers.
 */
package app.iphone.link

import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.networkstore.NetworkStores
import ge.devtool.app.storage.AppLogger
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Route.installLogRoutes(registry: StoreRegistry) {
    val handler = registry.mockHandler
    val logs = registry.stores.logs
    route("/api/network-logs") { addLogs(registry, handler, logs) }
}

fun Route.installStreamRoutes(registry: StoreRegistry) {
    val stores = registry.stores
    route("/api/network-streams") { addStreams(registry, stores) }
}

private fun Route.addLogs(registry: StoreRegistry, handler: NetworkMockHandler, store: NetworkLogStore) {
    PluginGuard.guard(this, registry.pluginGate, "network")
    post {
        // The header is applied before the body is parsed, so it takes effect even when the
        // payload is then rejected; a missing header passes null.
        handler.setInterceptor(call.request.headers["X-DevScenario-Interceptor"])
        val transaction = runCatching<NetworkTransaction> { call.receive() }
            .onFailure { AppLogger.w("NetworkLogRoutes", "Invalid payload", it)
                call.response.status(HttpStatusCode.BadRequest)
                // Returning from the post lambda ends the handler here, so getOrThrow below only
                // runs after a successful parse.
                return@post call.respond("Invalid payload")
            }
            .getOrThrow()
        handler.logTransaction(transaction)
        call.respond(HttpStatusCode.NoContent)
    }
    get {
        // Responds with the state value as it stands at request time.
        call.respond(store.state.value)
    }
    delete {
        store.clear()
        call.respond(HttpStatusCode.NoContent)
    }
}

private fun Route.addStreams(registry: StoreRegistry, stores: NetworkStores) {
    PluginGuard.guard(this, registry.pluginGate, "network")
    post {
        // Unlike the log route, this sets the interceptor on the log store directly rather than
        // through the mock handler.
        stores.logs.setInterceptor(call.request.headers["X-DevScenario-Interceptor"])
        val stream = runCatching<NetworkStream> { call.receive() }
            .onFailure { AppLogger.w("NetworkLogRoutes", "Invalid payload", it)
                call.response.status(HttpStatusCode.BadRequest)
                return@post call.respond("Invalid payload")
            }
            .getOrThrow()
        // Only the stream's id is kept; the rest of the parsed body is discarded.
        stores.streams.add(stream.id)
        call.respond(HttpStatusCode.NoContent)
    }
}
