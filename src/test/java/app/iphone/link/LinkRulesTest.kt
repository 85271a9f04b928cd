/*
 * Checks two rules of the link: how WireCodec.parseMessage classifies frames, and which logs and
 * checks MessageRouter reports as failed.
 */
package app.iphone.link

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LinkRulesTest {

    @Test
    fun `parseMessage classifies good frames and turns malformed ones into unknown messages`() {
        assertEquals(Message.HelloMessage(2, "com.example.shop", "2.3"), WireCodec.parseMessage("""{"t":"hello","v":2,"bundleId":"com.example.shop","sdkVersion":"2.3"}"""))
        // Fields of the wrong type become null, and the frame is still a hello.
        assertEquals(Message.HelloMessage(null, null, null), WireCodec.parseMessage("""{"t":"hello","v":"one","bundleId":{}}"""))
        assertEquals(Message.LogMessage(buildJsonObject { put("url", "u") }), WireCodec.parseMessage("""{"t":"log","body":{"url":"u"}}"""))
        assertEquals(Message.CheckRequest("c1", JsonPrimitive(1)), WireCodec.parseMessage("""{"t":"check","id":"c1","body":1}"""))
        assertEquals(Message.Ping, WireCodec.parseMessage("""{"t":"ping"}"""))
        // A check without an id, or a log without a body, is unknown but keeps its type name.
        assertEquals(Message.UnknownMessage("check"), WireCodec.parseMessage("""{"t":"check","body":1}"""))
        assertEquals(Message.UnknownMessage("log"), WireCodec.parseMessage("""{"t":"log"}"""))
        assertEquals(Message.UnknownMessage("mystery"), WireCodec.parseMessage("""{"t":"mystery"}"""))
        // A frame that is not a JSON object, or not JSON at all, is unknown with no type name.
        assertEquals(Message.UnknownMessage(null), WireCodec.parseMessage("""["t","ping"]"""))
        assertEquals(Message.UnknownMessage(null), WireCodec.parseMessage("{not json"))
    }

    @Test
    fun `unstorable logs and checks answered 400 are reported, and the check still gets its answer`() {
        // An empty mocks file, so only the payloads decide what gets reported.
        val router = MessageRouter(LinkFrameHandler(StoreRegistry(storesWithMocks("{}")).mockHandler))
        val reported = mutableListOf<String>()
        // A log body without a method gets no reply and is reported as "log".
        assertNull(router.route(Message.LogMessage(buildJsonObject { put("url", "u") }), "ios/2.3", reported::add))
        // A check whose body is a plain string is answered with status 400, and the router still
        // reports it.
        val reply = Json.parseToJsonElement(router.route(Message.CheckRequest("c9", JsonPrimitive("x")), null, reported::add)!!)
        assertEquals(JsonPrimitive(400), (reply as JsonObject)["status"])
        assertEquals(listOf("log", "mock check"), reported)
    }
}
