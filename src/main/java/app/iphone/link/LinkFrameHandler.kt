package app.iphone.link

import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the link does with the frames an iPhone app sends. While the network
 * plugin is disabled, logged transactions are accepted but dropped, and
 * requests get a 404 carrying the disabled-plugin response.
 */
class LinkFrameHandler(private val handler: NetworkMockHandler) : LocalBackend {

  override fun storeLog(payload: JsonElement, platformTag: String?): Boolean {
    // Disabled plugin: report the transaction as accepted so the iPhone sees success, but drop it.
    if (!handler.isNetworkEnabled()) return true
    handler.setInterceptor(platformTag)
    // Returns whether decoding succeeded; a malformed payload is logged and reported as false
    // rather than thrown.
    return runCatching { wireJson.decodeFromJsonElement(NetworkTransaction.serializer(), payload) }
      .onSuccess(handler::logTransaction)
      .onFailure { AppLogger.d("LinkFrameHandler", "Invalid log payload from an iPhone: ${it.message}") }
      .isSuccess
  }

  override fun checkRequest(payload: JsonElement, platformTag: String?): CheckReply {
    if (!handler.isNetworkEnabled()) {
      val disabled = PluginGate.disabledPluginResponse("network")
      // Each value of the disabled-plugin map is wrapped as a JSON primitive under its key.
      return CheckReply(404, JsonObject(disabled.mapValues { JsonPrimitive(it.value) }))
    }
    handler.setInterceptor(platformTag)
    // The interceptor is set before decoding, so it is recorded even for a payload that fails
    // here with 400.
    val request = runCatching { wireJson.decodeFromJsonElement(InterceptRequest.serializer(), payload) }
      .getOrElse  { e ->
        return CheckReply(400, JsonPrimitive("Invalid payload: ${e.message}"))
    }
    val response = handler.handleRequest(request)
    return CheckReply(200, wireJson.encodeToJsonElement(InterceptResponse.serializer(), response))
  }
}
