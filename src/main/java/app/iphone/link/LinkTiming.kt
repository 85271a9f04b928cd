package app.iphone.link

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * How the paired iPhone link times its attempts.
 */
data class LinkTiming(
    /** Wait between attempts. */
    val retry: Duration = 5.seconds,
    /** Wait once [slowAfterFailures] consecutive attempts have failed. */
    val slowRetry: Duration = 15.seconds,
    /** Failed attempts in a row before the wait steps down to [slowRetry]. */
    val slowAfterFailures: Int = 12,
    /** Wait before reconnecting after a connected session ends. */
    val afterDrop: Duration = 1.seconds,
    /** A connected session that survives this long counts as stable. */
    val stableAfter: Duration = 5.seconds,
    /** How long to wait for Hello on a fresh socket. */
    val helloTimeout: Duration = 3.seconds,
    /** Resolve the address again after this many consecutive failures. */
    val resolveEveryFailures: Int = 3,
    /**
     * The USB tunnel hold — see [UsbTunnelHolder]. [holdRestart] is the
     * pause between passes; every pass that fails or ends inside
     * [holdQuickExit] doubles the pause, up to [holdMaxBackoff].
     */
    val holdRestart: Duration = 1.seconds,
    val holdQuickExit: Duration = 10.seconds,
    val holdMaxBackoff: Duration = 60.seconds,
)
