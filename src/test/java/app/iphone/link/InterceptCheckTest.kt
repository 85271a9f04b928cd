/*
 * Tests how intercept checks choose their answer from the user's mocks. It covers the first-match
 * order and the conditions of NetworkMockStore.find. It also covers the mock, route and fallback
 * answers, each with the shared delay rule, and the transactions each check logs. A last case
 * covers the host a check gets from an extra port when it sends none.
 */
package app.iphone.link

import ge.devtool.app.model.wireJson
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class InterceptCheckTest {

    /**
     * The first mock answers GET on /users/1 with a static response. The second has no response,
     * so it routes /img/ requests to routeTo. The fallback answers 404, and every answer carries
     * the 250 ms delay.
     */
    private val mocksJson = """
        {
          "mocks": [
            {"id": "user", "method": "get", "url": "/users/1", "response": {"status": 201, "headers": {"X-Mock": "1"}, "body": "Ann"}},
            {"id": "images", "url": "/img/", "routeTo": "http://127.0.0.1:8000/local.png"}
          ],
          "fallback": {"response": {"status": 404, "body": "no mock"}},
          "rules": {"delayMs": 250}
        }
    """

    @Test
    fun `a check answers with the matching mock, a route to its target, or the fallback`() {
        val stores = storesWithMocks(mocksJson)
        devtoolApp(StoreRegistry(stores)) {
            suspend fun check(json: String): InterceptResponse {
                val text = client.post("/api/intercept-check") {
                    contentType(ContentType.Application.Json)
                    setBody(json)
                }.bodyAsText()
                return wireJson.decodeFromString(InterceptResponse.serializer(), text)
            }
            // The mock's lowercase "get" matches "GET" because case is ignored; status, header and
            // body come from its response.
            assertEquals(
                InterceptResponse("mock", 201, mapOf("X-Mock" to "1"), "Ann", delayMs = 250),
                check("""{"method":"GET","url":"https://api.example.com/users/1"}"""),
            )
            // The image mock has no response, so the answer is "route", and its url is the mock's
            // routeTo.
            assertEquals(
                InterceptResponse("route", url = "http://127.0.0.1:8000/local.png", delayMs = 250),
                check("""{"method":"GET","url":"https://cdn.example.com/img/a.png","host":"cdn.example.com"}"""),
            )
            // POST fails the first mock's method and the url lacks /img/, so the fallback's
            // response answers; its headers default to an empty map.
            assertEquals(
                InterceptResponse("mock", 404, emptyMap(), "no mock", delayMs = 250),
                check("""{"method":"POST","url":"https://api.example.com/users/1"}"""),
            )
            // Three checks log four transactions: the routed check logs the app's request and then
            // the routed one with the routeTo url.
            assertEquals(
                listOf(
                    "https://api.example.com/users/1",
                    "https://cdn.example.com/img/a.png",
                    "http://127.0.0.1:8000/local.png",
                    "https://api.example.com/users/1",
                ),
                stores.logs.state.value.transactions.map { it.url },
            )
        }
    }

    @Test
    fun `find returns the first mock whose set conditions all hold`() {
        val mocks = storesWithMocks(
            """
            {"mocks": [
              {"id": "strict", "method": "POST", "url": "/orders", "headers": {"X-Env": "test"},
               "queryParams": {"page": "2"}, "body": "\"sku\"", "contentType": "application/json", "response": {}},
              {"id": "any-order", "url": "/orders", "response": {}},
              {"id": "later", "url": "/orders", "response": {}}
            ]}
            """,
        ).mocks
        // The defaults meet every condition of "strict": lowercase post, the X-Env header, page=2,
        // a body containing "sku" in quotes, and a content type starting with application/json.
        fun find(
            method: String = "post",
            headers: Map<String, String> = mapOf("X-Env" to "test"),
            queryParams: Map<String, String> = mapOf("page" to "2"),
            body: String? = """{"sku":1}""",
            contentType: String? = "application/json; charset=utf-8",
        ) = mocks.find(method, "https://shop/orders?page=2", headers, queryParams, body, contentType)?.id

        assertEquals("strict", find())
        // Each call below breaks one condition of strict, so the next mock in file order,
        // any-order, wins over later.
        assertEquals("any-order", find(method = "GET"))
        assertEquals("any-order", find(headers = mapOf("X-Env" to "prod")))
        assertEquals("any-order", find(queryParams = emptyMap()))
        assertEquals("any-order", find(body = null))
        assertEquals("any-order", find(contentType = "text/plain"))
        // No mock's url occurs in /cart, so find gives null.
        assertNull(mocks.find("GET", "https://shop/cart", emptyMap(), emptyMap(), null, null))
    }

    @Test
    fun `a check without a host sent to an extra port takes that port's host`() {
        // Two free ports, found by opening and closing a server socket on port 0.
        val (mainPort, extraPort) = List(2) { ServerSocket(0).use { it.localPort } }
        // Set before createServer, because HostResolver reads the property at each call; cleared
        // in finally so later tests don't see it.
        System.setProperty("devtool.hostPorts", "$extraPort=api.example.com")
        val stores = storesWithMocks("{}")
        val server = ServerLauncher.createServer(mainPort, HostResolver.hostPorts().keys.toList(), StoreRegistry(stores))
        server.start(wait = false)
        try {
            // Sent straight to the extra port with the JDK client; the body has no host.
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$extraPort/api/intercept-check"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("""{"method":"GET","url":"/v1/items"}"""))
                .build()
            val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
            assertEquals(200, response.statusCode())
            // An empty mocks file gives the default fallback, which has no response, so the answer
            // is passthrough.
            assertEquals("passthrough", wireJson.decodeFromString(InterceptResponse.serializer(), response.body()).action)
            // The one logged transaction takes the host that the extra port stands for.
            assertEquals("api.example.com", assertNotNull(stores.logs.state.value.transactions.singleOrNull()).host)
        } finally {
            server.stop(0, 0)
            System.clearProperty("devtool.hostPorts")
        }
    }
}
