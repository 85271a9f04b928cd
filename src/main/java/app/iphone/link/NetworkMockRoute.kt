/*
 * Serves GET /api/network-mocks with every entry from the registry's mock store, behind the
 * "network" plugin guard, which answers 404 while that plugin is disabled.
 */
package app.iphone.link

import ge.devtool.app.networkstore.NetworkMockStore
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

object NetworkMockRoute {

    fun register(parent: Route, registry: StoreRegistry) {
        // Looked up once at registration, not on each request.
        val mocks = registry.stores.mocks
        parent.route("/api/network-mocks") { handleNetworkMocks(registry, mocks, this) }
    }

    private fun handleNetworkMocks(registry: StoreRegistry, mocks: NetworkMockStore, route: Route) {
        PluginGuard.guard(route, registry.pluginGate, "network")
        route.get { call.respond(mocks.getAll()) }
    }
}
