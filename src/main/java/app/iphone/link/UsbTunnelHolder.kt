package app.iphone.link

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Keeps a paired iPhone's USB tunnel running for [deviceId], starting it
 * again on every pass for as long as the coroutine is active. A pass that
 * fails or ends inside [LinkTiming.holdQuickExit] makes the next restart wait
 * out an exponential backoff, capped by [LinkTiming.holdMaxBackoff].
 */
internal class UsbTunnelHolder(
  private val deviceId: String,
  private val label: String,
  private val tunnel: LatestSession,
  private val timing: LinkTiming,
  private val clock: () -> Long,
) {
  /**
   * Consecutive passes that failed or ended inside holdQuickExit; reset to 0 by one long, clean
   * pass.
   */
  private var holdStreak = 0

  suspend fun holdTunnel() {
    while (coroutineContext.isActive) {
      val startedAt = clock()
      val error = try {
        tunnel.runTunnel(deviceId)
        null
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        e
      }
      // Warn only on the first failure after a good pass, not on every retry.
      if (error != null && holdStreak == 0) {
        AppLogger.w("IphoneTunnel", "$label: couldn't hold the USB tunnel", error)
      }
      // A pass that returns cleanly but too soon counts as failed too.
      val ranLongEnough = error == null && clock() - startedAt >= timing.holdQuickExit.inWholeMilliseconds
      holdStreak = if (ranLongEnough) 0 else holdStreak + 1
      // Log only the failure transition — not every pass down the backoff.
      if (holdStreak == 1) {
        AppLogger.d("IphoneTunnel", "$label: the tunnel hold ended at once; backing off")
      }
      delay(if (holdStreak == 0) timing.holdRestart else backoffDelay())
    }
  }

  /** Grows the pause between restarts, capped by [LinkTiming.holdMaxBackoff]. */
  private fun backoffDelay(): Duration {
    // With defaults, streak 1, 2, 3 waits 1s, 2s, 4s; streak 7 gives 64s, capped to 60s. The
    // exponent cap keeps the shift at most 1024.
    val exponent = (holdStreak - 1).coerceAtMost(10)
    return (timing.holdRestart * (1 shl exponent)).coerceAtMost(timing.holdMaxBackoff)
  }
}
