/*
 * Gates routes by plugin id: guard installs a route-scoped Ktor plugin configured with the id and
 * a PluginGate, and the plugin's call hook asks the gate on every request to that route. Routes
 * install it before declaring their handlers.
 */
package app.iphone.link

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.RouteScopedPluginBuilder
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.response.respond
import io.ktor.server.routing.Route

object PluginGuard {
    // Answers 404 for every call on the route while the named plugin is disabled
    private val guardPlugin: RouteScopedPlugin<PluginGuardConfig> = createRouteScopedPlugin(
        name = "PluginGuard",
        createConfiguration = ::PluginGuardConfig,
    ) {
        // Read once per install, so each guarded route keeps its own id and gate.
        val pluginId = pluginConfig.pluginId
        val gate = pluginConfig.gate
        onCall { call ->
            if (!gate.isPluginEnabled(pluginId)) {
                call.respond(HttpStatusCode.NotFound, PluginGate.disabledPluginResponse(pluginId))
            }
        }
    }

    fun guard(route: Route, gate: PluginGate, pluginId: String): Route {
        route.install(guardPlugin) {
            this.pluginId = pluginId
            this.gate = gate
        }
        return route
    }
}
