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
class LinkFrameHandler(private val session: NetworkMockHandler) : LocalBackend {

  override fun storeLog(payload: JsonElement, plugin: String?): Boolean {
    // Disabled plugin: report the transaction as accepted so the iPhone sees success, but drop it.
    if (!session.isNetworkEnabled()) return true
    session.logMessage(plugin)
    // Returns whether decoding succeeded; a malformed payload is logged and reported as false
    // rather than thrown.
    return runCatching { wireJson.decodeFromJsonElement(NetworkTransaction.serializer(), payload) }
      .onSuccess(session::logTransaction)
      .onFailure { AppLogger.d("LinkFrameHandler", "Invalid log payload from an iPhone: ${it.message}") }
      .isSuccess
  }

  override fun checkFeature(payload: JsonElement, plugin: String?): CheckReply {
    if (!session.isNetworkEnabled()) {
      val disabled = PluginGate.disabledPluginResponse("network")
      // Each value of the disabled-plugin map is wrapped as a JSON primitive under its key.
      return CheckReply(404, JsonObject(disabled.mapValues { JsonPrimitive(it.value) }))
    }
    session.logMessage(plugin)
    // The message is logged before decoding, so even a payload that fails here with 400 is
    // recorded.
    val request = runCatching { wireJson.decodeFromJsonElement(InterceptRequest.serializer(), payload) }
      .getOrElse  { e ->
        return CheckReply(400, JsonPrimitive("Invalid payload: ${e.message}"))
    }
    val response = session.handleRequest(request)
    return CheckReply(200, wireJson.encodeToJsonElement(InterceptResponse.serializer(), response))
  }
}
