/*
 * Checks that disabling the network plugin through the devtool.disabledPlugins system property
 * closes every network route. Each of them answers 404 with a JSON body that names the error and
 * the plugin. The property is set inside the running test app and cleared in a finally block. A
 * last call shows the mocks route answering normally once the property is gone.
 */
package app.iphone.link

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

class PluginGateTest {

    @Test
    fun `with the network plugin disabled every network route answers 404 with the disabled-plugin body`() = devtoolApp {
        // The value is a comma list with a space after the comma, and the test expects the entry
        // after that space to match "network".
        System.setProperty("devtool.disabledPlugins", "other, network")
        try {
            val calls = listOf(
                client.post("/api/network-logs") { contentType(ContentType.Application.Json); setBody("""{"method":"GET","url":"u"}""") },
                client.post("/api/network-streams") { contentType(ContentType.Application.Json); setBody("""{"id":"s1"}""") },
                client.get("/api/network-mocks") { header(TOKEN_HEADER, ServerAuth.token) },
                client.post("/api/intercept-check") { contentType(ContentType.Application.Json); setBody("""{"method":"GET","url":"u"}""") },
            )
            for (response in calls) {
                assertEquals(HttpStatusCode.NotFound, response.status)
                val body = Json.parseToJsonElement(response.bodyAsText()).jsonObject
                assertEquals("Plugin not enabled", body["error"]?.jsonPrimitive?.content)
                assertEquals("network", body["plugin"]?.jsonPrimitive?.content)
            }
        } finally {
            // Cleared in finally, so a failing assertion cannot leave the plugin disabled for
            // later tests in the same JVM.
            System.clearProperty("devtool.disabledPlugins")
        }
        assertEquals(HttpStatusCode.OK, client.get("/api/network-mocks") { header(TOKEN_HEADER, ServerAuth.token) }.status)
    }
}
