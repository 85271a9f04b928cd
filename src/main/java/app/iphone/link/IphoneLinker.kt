package app.iphone.link

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "IphoneLink"

/**
 * One device's link to the control app, with reconnects.
 *
 * Cycle until the calling scope cancels:
 *  - no tunnel address → "NO TUNNEL", wait before trying again
 *  - address found → open the link:
 *    no app answers → wait, connect again later; the cached address is
 *      dropped and looked up again only every few failures
 *    the link throws → drop the cached address, wait, try again
 *    handshake times out → wait, connect again later
 *    handshake ok → CONNECTED, pump logs until the link drops → short
 *      pause on a stable link, back off on a short-lived one
 *
 * Args: [deviceId] = device identifier string, [label] = human-readable
 * device label, [environment] = injected collaborators grouped by concern
 * (tunnel, session factory, router, dispatcher, app port, timing, clock), and
 * [callback] = invoked on every state change.
 */
internal class IphoneLinker(
    private val deviceId: String,
    private val label: String,
    private val environment: LinkConfig,
    private val callback: (IphoneLinkState) -> Unit,
) {
    private val retryPolicy = environment.timing
    private var lastAddress: String? = null
    private var attempts = 0
    private var state: TunnelState? = null

    suspend fun start() {
        coroutineScope {
            // Holds this device's own tunnel while the link loop runs.
            launch { UsbTunnelHolder(deviceId, label, environment.tunnel, retryPolicy, environment.nowMillis).holdTunnel() }
            maintainLink()
        }
    }

    private suspend fun maintainLink() {
        updateState(TunnelState.WAITING)
        while (coroutineContext.isActive) {
            val address = lastAddress ?: lookupAddress()
            if (address == null) {
                updateState(TunnelState.NO_TUNNEL)
                waitBeforeRetry(resetAddress = false)
                continue
            }
            lastAddress = address
            if (state == TunnelState.NO_TUNNEL) updateState(TunnelState.WAITING)

            val stable = try {
                tryConnect(address)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                AppLogger.w(TAG, "$label: link failed", e)
                // The address may be stale, so it is looked up again next cycle.
                lastAddress = null
                false
            }

            if (stable) {
                // A stable link restarts the failure streak, so the fast retry and the lookup
                // cadence begin again from zero.
                attempts = 0
                delay(retryPolicy.afterDrop) // brief pause, then a fresh link
            } else {
                waitBeforeRetry(
                    resetAddress =
                        attempts % retryPolicy.resolveEveryFailures == retryPolicy.resolveEveryFailures - 1,
                )
            }
        }
    }

    /**
     * Opens a link to [address], sends the hello and runs the session until
     * the link drops. Returns whether the link lived long enough to count as
     * stable; false when no app answers or the handshake times out.
     *
     * Args: [address] = tunnel address to connect to.
     */
    private suspend fun tryConnect(address: String): Boolean {
        val socket =
            try {
                environment.sessionFactory.openSession(
                    WireCodec.buildWsUrl(address, environment.appPort),
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Only the first failure in a streak is logged, so a device with no app running
                // does not flood the log.
                if (attempts == 0) {
                    AppLogger.d(TAG, "$label: no app answers at $address (${e.message})")
                }
                return false
            }
        return try {
            socket.send(WireCodec.encodeHello())
            DeviceLinkSession(
                transport = socket,
                router = environment.router,
                dispatcher = environment.dispatcher,
                deviceName = label,
            ).runWithSession { link ->
                val hello = withTimeoutOrNull(retryPolicy.helloTimeout) { link.handshake() }
                    ?: return@runWithSession false
                // Taken after the handshake, so handshake time does not count towards stableAfter.
                val connectedAt = environment.nowMillis()
                callback(IphoneLinkState(deviceId, label, TunnelState.CONNECTED, hello.bundleId, hello.sdkVersion))
                // Set directly because the callback above already carried the bundle details. This
                // lets the later WAITING register as a change.
                state = TunnelState.CONNECTED
                AppLogger.i(TAG, "$label: connected to ${hello.bundleId ?: "an app"} (SDK ${hello.sdkVersion ?: "?"})")

                link.pumpLogs()

                AppLogger.i(TAG, "$label: link dropped")
                lastAddress = null // look the address up again on the next attempt
                updateState(TunnelState.WAITING)
                // With stableAfter = 10 s, a link that pumped logs for 12 s counts as stable,
                // while one that lasted 3 s backs off.
                environment.nowMillis() - connectedAt >= retryPolicy.stableAfter.inWholeMilliseconds
            }
        } finally {
            // Runs on every exit, including handshake timeout, thrown errors and cancellation.
            socket.close()
        }
    }

    /**
     * Returns the tunnel address registered under [deviceId], or null when
     * the lookup fails.
     */
    private suspend fun lookupAddress(): String? =
        withContext(environment.dispatcher) {
            // Any failure becomes null, which the loop reports as NO_TUNNEL.
            runCatching { environment.tunnel.findAddress(deviceId) }.getOrNull()
        }

    /**
     * Suspends before the next connect attempt, calling `lookupAddress()` again only when
     * [resetAddress] is true; otherwise the same address is retried. After enough failed
     * attempts the slower retry delay is used.
     *
     * Args: [resetAddress] = whether to drop the cached address and look it up again.
     */
    private suspend fun waitBeforeRetry(resetAddress: Boolean) {
        if (resetAddress) lastAddress = null
        attempts++
        delay(if (attempts > retryPolicy.slowAfterFailures) retryPolicy.slowRetry else retryPolicy.retry)
    }

    /**
     * Invokes `callback(IphoneLinkState(deviceId, label, newState))` only when the state actually
     * changes.
     *
     * Args: [newState] = state to apply.
     */
    private fun updateState(newState: TunnelState) {
        if (newState == state) return
        state = newState
        callback(IphoneLinkState(deviceId, label, newState))
    }
}
