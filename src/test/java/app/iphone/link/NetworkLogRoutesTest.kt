/*
 * Drives the network-log and network-stream routes through a configured test application, posting
 * JSON as a client would and reading results back through the token-protected list route. The post
 * helper sends no token header, so these tests also show that posting works without a token, while
 * listing and clearing send it. Each test starts a fresh app through devtoolApp.
 */
package app.iphone.link

import ge.devtool.app.model.wireJson
import ge.devtool.app.networkstore.NetworkLogState
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NetworkLogRoutesTest {

    private suspend fun ApplicationTestBuilder.post(path: String, json: String, interceptor: String? = null) =
        client.post(path) {
            contentType(ContentType.Application.Json)
            // The interceptor name travels only in this header, and the list route later reports
            // it as the log's interceptor.
            interceptor?.let { header("X-DevScenario-Interceptor", it) }
            setBody(json)
        }

    private suspend fun ApplicationTestBuilder.listLogs(): NetworkLogState =
        wireJson.decodeFromString(NetworkLogState.serializer(), client.get("/api/network-logs") { header(TOKEN_HEADER, ServerAuth.token) }.bodyAsText())

    @Test
    fun `posted transactions come back in order with the interceptor, and delete clears them`() = devtoolApp {
        assertEquals(HttpStatusCode.NoContent, post("/api/network-logs", """{"id":"t1","method":"GET","url":"https://a/1"}""", "okhttp").status)
        // This payload has no id or timestamp and carries an unknown field, yet it is still
        // accepted, and the server fills in the missing id and timestamp.
        assertEquals(HttpStatusCode.NoContent, post("/api/network-logs", """{"method":"POST","url":"https://a/2","status":201,"newField":1}""").status)

        val listed = listLogs()
        assertEquals(listOf("https://a/1", "https://a/2"), listed.transactions.map { it.url })
        assertEquals("t1", listed.transactions[0].id)
        assertTrue(listed.transactions[1].id.isNotEmpty() && listed.transactions[1].timestamp > 0)
        assertEquals("okhttp", listed.interceptor)

        // Clearing needs the token header and answers 204, and the listing after it confirms the
        // store is empty.
        assertEquals(HttpStatusCode.NoContent, client.delete("/api/network-logs") { header(TOKEN_HEADER, ServerAuth.token) }.status)
        assertEquals(emptyList(), listLogs().transactions)
    }

    @Test
    fun `a posted stream's id is kept`() {
        // The stores are built here instead of inside devtoolApp, so the test keeps a reference
        // and can read their streams after the request.
        val stores = storesWithMocks("{}")
        devtoolApp(StoreRegistry(stores)) {
            assertEquals(HttpStatusCode.NoContent, post("/api/network-streams", """{"id":"s1"}""").status)
            assertEquals(setOf("s1"), stores.streams)
        }
    }

    @Test
    fun `payloads that are not what the route takes answer 400`() = devtoolApp {
        for ((path, json) in listOf(
            "/api/network-logs" to """{"foo":1}""",
            "/api/network-logs" to "not json",
            "/api/network-streams" to """{"name":"s1"}""",
            "/api/intercept-check" to """{"url":"https://a"}""",
        )) {
            val response = post(path, json)
            assertEquals(HttpStatusCode.BadRequest, response.status, "$path $json")
            assertTrue(response.bodyAsText().startsWith("Invalid payload"))
        }
        // None of the rejected payloads leaves anything in the log store.
        assertEquals(emptyList(), listLogs().transactions)
    }
}
