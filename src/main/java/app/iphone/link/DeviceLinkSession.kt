package app.iphone.link

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Drives one connected phone once the websocket is open: the hello handshake,
 * then a message pump that routes the phone's messages until the link dies.
 */
internal class DeviceLinkSession(
    private val transport: TunnelSession,
    private val router: MessageRouter,
    private val dispatcher: CoroutineDispatcher,
    private val deviceName: String,
) {
    private val warnings = ConnectionWarnings(deviceName)

    // Logs are queued here and stored by the pump started in runWithSession,
    // so reading from the phone goes on while a log is being stored.
    private val logChannel = Channel<Pair<Message.LogMessage, String?>>(64)
    private var platformTag: String? = null

    /** Runs [block] with the store pump alive; always drains the backlog and closes it. */
    suspend fun <T> runWithSession(block: suspend (DeviceLinkSession) -> T): T = coroutineScope {
        // The pump is a child of this scope, so runWithSession returns only after every queued log
        // has been stored.
        launch(dispatcher) {
            for ((log, platform) in logChannel) storeLog(log, platform)
        }
        try {
            block(this@DeviceLinkSession)
        } finally {
            // Closing the channel lets the pump's loop end once the backlog is drained. Without
            // it, coroutineScope would wait on the pump forever.
            logChannel.close()
        }
    }

    /** Waits for the phone's hello, routing any message before it; null when the link ends first. */
    suspend fun handshake(): Message.HelloMessage? {
        while (true) {
            val message = WireCodec.parseMessage(transport.receive() ?: return null)
            if (message is Message.HelloMessage) {
                // A missing or different version only logs a warning; the hello is still accepted.
                if (message.version != 1) {
                    warnings.warnUnreadableMessage("hello for protocol v${message.version}")
                }
                // Every later dispatch reads this tag, so messages routed before the hello carry
                // none. For example, sdkVersion "2.3" gives "ios/2.3", and a missing sdkVersion
                // leaves the tag null.
                platformTag = message.sdkVersion?.let { "ios/$it" }
                return message
            }
            dispatchMessage(message)
        }
    }

    /** Pumps messages until the link drops. */
    suspend fun pumpLogs() {
        while (true) {
            val raw = transport.receive() ?: break
            dispatchMessage(WireCodec.parseMessage(raw))
        }
    }

    private suspend fun dispatchMessage(message: Message) {
        // Logs queue behind the pump in order; everything else is answered right away.
        if (message is Message.LogMessage) {
            // trySend never suspends. With 64 logs already queued, a new log is dropped with a
            // warning instead of stalling reads. The tag is paired in when the log arrives.
            if (logChannel.trySend(message to platformTag).isFailure) warnings.warnOverflow()
            return
        }
        router.route(message, platformTag, warnings::warnUnreadableMessage)
            ?.let { transport.send(it) }
    }

    private fun storeLog(message: Message.LogMessage, platformTag: String?) {
        try {
            router.route(message, platformTag, warnings::warnUnreadableMessage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.w("IphoneLink", "$deviceName: a log from the app couldn't be stored", e)
        }
    }
}
