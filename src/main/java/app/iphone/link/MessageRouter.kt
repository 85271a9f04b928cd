package app.iphone.link

/**
 * Turns one inbound message into its reply text: logs are stored and checks
 * resolve through the backend, pings answer with pongs, and hello and unknown
 * messages get no reply. Logs the backend refuses and checks answered with
 * status 400 are reported through [notify].
 */
class MessageRouter(
    private val backend: LocalBackend,
) {

    /**
     * Returns the reply text, or null when nothing is sent back.
     */
    fun route(
        message: Message,
        platformTag: String?,
        notify: (String) -> Unit,
    ): String? = when (message) {
        is Message.LogMessage -> {
            // A refused log is reported as "log". A check with status 400 is reported as "mock
            // check" and still gets its reply.
            if (!backend.storeLog(message.body, platformTag)) notify("log")
            null
        }
        is Message.CheckRequest -> {
            val result = backend.checkRequest(message.body, platformTag)
            if (result.status == 400) notify("mock check")
            WireCodec.encodeCheckResult(message.id, result.status, result.body)
        }
        Message.Ping -> WireCodec.encodePong()
        is Message.HelloMessage, is Message.UnknownMessage -> null
    }
}
