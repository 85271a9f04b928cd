/*
 * Sets up a Ktor Application by installing ServerAuth's plugin, JSON content negotiation and
 * WebSockets, then registering every route. Each route gets either the shared StoreRegistry or its
 * CommandRelay, so all of them work on the same state. ServerLauncher passes this in as the module
 * of the embedded server.
 */
package app.iphone.link

import ge.devtool.app.model.wireJson
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds

/** Installs Ktor plugins and routes onto a server [Application]. */
object AppConfigurator {

    /** Installs the server plugin, content negotiation, WebSockets and all routes. */
    fun configureApplication(application: Application, storeRegistry: StoreRegistry) {
        application.install(ServerAuth.plugin)
        application.install(ContentNegotiation) {
            json(
                Json(wireJson) {
                    // These settings start from wireJson's and add pretty printing and lenient
                    // parsing for HTTP bodies only, because the /ws route decodes with plain
                    // wireJson.
                    prettyPrint = true
                    isLenient = true
                },
            )
        }
        application.install(WebSockets) {
            // The server pings every 15 seconds, and a session is dropped once the 15-second
            // timeout passes without activity.
            pingPeriod = 15.seconds
            timeout = 15.seconds
            maxFrameSize = 16_777_216
            masking = false
        }
        application.routing {
            // The fingerprint routes and /ws share one commandRelay, so commands from one side and
            // desktop replies from the other meet in the same relay.
            FingerprintRoutes.registerRoutes(this, storeRegistry.commandRelay)
            WebSocketRoute.installDesktopSocket(this, storeRegistry.commandRelay)
            installLogRoutes(storeRegistry)
            installStreamRoutes(storeRegistry)
            NetworkMockRoute.register(this, storeRegistry)
            InterceptCheckRoute.register(this, storeRegistry)
        }
    }
}
