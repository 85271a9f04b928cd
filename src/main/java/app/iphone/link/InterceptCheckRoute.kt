/*
 * Exposes POST /api/intercept-check, which passes the parsed intercept request to the registry's
 * mock handler and responds with its result. A body that cannot be received gets 400 with the
 * error message. The "network" plugin guard is installed on the route before the POST handler is
 * declared.
 */
package app.iphone.link

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route

object InterceptCheckRoute {

    fun register(parent: Route, registry: StoreRegistry) {
        val handler = registry.mockHandler
        parent.route("/api/intercept-check") { handleInterceptCheck(registry, handler, this) }
    }

    private fun handleInterceptCheck(
        registry: StoreRegistry,
        handler: NetworkMockHandler,
        route: Route
    ) {
        PluginGuard.guard(route, registry.pluginGate, "network")
        route.post {
            // Runs before parsing, so the handler's interceptor is replaced even when the payload
            // is rejected, and is set to null when the header is absent.
            handler.setInterceptor(call.request.headers["X-DevScenario-Interceptor"])
            runCatching { call.receive<InterceptRequest>() }
                .onSuccess { request ->
                    // Requests without a host fall back to the host resolved from the local port
                    val resolvedHost = request.host ?: HostResolver.resolve(call.request.local.localPort)
                    val response = handler.handleRequest(request.copy(host = resolvedHost))
                    call.respond(response)
                }
                .onFailure { throwable ->
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond("Invalid payload: ${throwable.message}")
                }
        }
    }
}
