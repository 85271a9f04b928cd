/*
 * Serves two HTTP endpoints over one CommandRelay: GET /api/status reports that the server runs
 * and whether a desktop client is attached, and POST /api/command passes the posted JSON to that
 * client and answers with the client's reply.
 */
package app.iphone.link

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement

/** The server's status and the command relay to the desktop client. */
object FingerprintRoutes {

    fun registerRoutes(route: Route, relay: CommandRelay) {
        route.get("/api/status") {
            call.respond(StatusResponse(serverRunning = true, desktopConnected = relay.isAttached))
        }
        route.post("/api/command") {
            val command = call.receive<JsonElement>()
            // With no client attached, the caller gets a 503 and send is never called.
            if (!relay.isAttached) {
                return@post call.respond(HttpStatusCode.ServiceUnavailable, "No desktop client is attached.")
            }
            // On timeout, send is cancelled, and its finally removes the pending id, so a later
            // answer is dropped.
            val answer = withTimeoutOrNull(10.seconds) { relay.send(command) }
                ?: return@post call.respond(HttpStatusCode.GatewayTimeout, "The desktop client didn't answer.")
            call.respond(answer)
        }
    }
}
