package app.iphone.link

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.PrivateFiles

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.ResponseBodyReadyForSend
import io.ktor.server.plugins.PayloadTooLargeException
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readBuffer

import kotlinx.io.readByteArray

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Guards the local HTTP server.
 *
 *  - [plugin] checks every request before routing: no Origin header and a
 *    loopback Host, a declared body size within the cap, then either one of
 *    the allowlisted routes (see [isAllowedRoute]) or the secret token from
 *    [tokenFile] in the X-DevScenario-Token header.
 *  - Received bodies are read through a channel transform that enforces the
 *    same size cap on what the client actually sent.
 */
object ServerAuth {
    // Largest accepted request body: 32 MiB.
    private const val MAX_REQUEST_BODY_BYTES = 32L * 1024 * 1024

    // 32 random bytes, fresh per process. Hex-encoded, that's what the X-DevScenario-Token
    // header expects back on every request except the allowlist below.
    val token: String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    // The only endpoints reachable without the token.
    private val allowedRoutes = setOf(
        HttpMethod.Post to "/api/network-logs",
        HttpMethod.Post to "/api/network-streams",
        HttpMethod.Post to "/api/intercept-check",
        HttpMethod.Get to "/api/status"
    )

    // Where [writeTokenFile] stores the token.
    val tokenFile: File
        get() = AppPaths.dataDir.resolve("server-token")

    /**
     * A write failure is only logged, and the file may then lack this process's token.
     */
    fun writeTokenFile() {
        runCatching { PrivateFiles.writeText(tokenFile, token) }
            .onFailure { AppLogger.e("ServerAuth", "Couldn't write the server token file", it) }
    }

    // Marks a call whose request body went over the cap.
    private val bodyTooLargeKey = AttributeKey<Unit>("ServerAuth.BodyTooLarge")

    private val localHosts = setOf("127.0.0.1", "localhost", "::1", "[::1]")

    fun isLocalHost(host: String?): Boolean {
        if (host == null) return true // a missing Host header is accepted
        val h = host.trim().lowercase()
        // Drops a port before comparing. For example, "[::1]:8080" keeps "[::1]" and
        // "LOCALHOST:8080" becomes "localhost". A host with no colon stays whole.
        val bare = if (h.startsWith("[")) h.substringBefore(']') + "]" else h.substringBeforeLast(':', h)
        return bare in localHosts
    }

    /**
     * A missing header is never valid. MessageDigest.isEqual doesn't stop at the first differing
     * byte.
     */
    fun isValidToken(s: String?): Boolean =
        s != null && MessageDigest.isEqual(s.toByteArray(), token.toByteArray())

    /** Whether the route is reachable without the token; trailing slashes on the path are ignored. */
    fun isAllowedRoute(method: HttpMethod, path: String): Boolean {
        // Both "/api/status/" and "/api/status//" match "/api/status". Otherwise matching is exact
        // and case-sensitive.
        val normalised = path.trimEnd('/')
        return (method to normalised) in allowedRoutes
    }

    /**
     * Checks run in order and the first match decides the refusal. A missing or unparsable
     * Content-Length counts as 0 here and is left to the receive transform.
     */
    val plugin = createApplicationPlugin("ServerAuth") {
        onCall { call ->
            val reject: Pair<HttpStatusCode, String>? = when {
                // Browsers attach an Origin header; such requests are refused.
                call.request.headers[HttpHeaders.Origin] != null ->
                    HttpStatusCode.Forbidden to "Requests from web pages aren't accepted."
                // The Host header must name the loopback interface.
                !isLocalHost(call.request.headers[HttpHeaders.Host]) ->
                    HttpStatusCode.Forbidden to "Only localhost requests are accepted."
                // Declared-size check; the streaming transform below enforces the same cap
                // against whatever the client actually sent.
                (call.request.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L) > MAX_REQUEST_BODY_BYTES ->
                    HttpStatusCode.PayloadTooLarge to "Request body too large."
                // Routes outside the allowlist need a valid token.
                !isAllowedRoute(call.request.httpMethod, call.request.path()) &&
                    !isValidToken(call.request.headers["X-DevScenario-Token"]) ->
                    HttpStatusCode.Unauthorized to
                        "Missing or wrong X-DevScenario-Token header (the token is in ${tokenFile.absolutePath})."
                else -> null
            }
            if (reject != null) {
                AppLogger.w("ServerAuth", "Refused ${call.request.httpMethod.value} ${call.request.path()}: ${reject.second}")
                call.respond(reject.first, reject.second)
            }
        }

        // GET /ws is left alone; every other received body is read with the cap below.
        onCallReceive { call ->
            if (call.request.httpMethod == HttpMethod.Get && call.request.path() == "/ws")
                return@onCallReceive
            transformBody { ch ->
                val data = ch.readBuffer(MAX_REQUEST_BODY_BYTES + 1).readByteArray()
                if (data.size > MAX_REQUEST_BODY_BYTES) {
                    AppLogger.w(
                        "ServerAuth",
                        "Refused ${call.request.httpMethod.value} ${call.request.path()}: request body too large"
                    )
                    // The call is flagged before throwing so the ResponseBodyReadyForSend hook
                    // below can send the 413 text.
                    call.attributes.put(bodyTooLargeKey, Unit)
                    throw PayloadTooLargeException(MAX_REQUEST_BODY_BYTES)
                }
                // Later readers get the buffered bytes through a fresh channel.
                ByteReadChannel(data)
            }
        }

        // On a flagged call, whatever body was about to be sent is replaced by a plain-text 413.
        on(ResponseBodyReadyForSend) { call, _ ->
            if (call.attributes.contains(bodyTooLargeKey)) {
                transformBodyTo(TextContent("Request body too large.", ContentType.Text.Plain, HttpStatusCode.PayloadTooLarge))
            }
        }
    }
}
