package app.iphone.link

import ge.devtool.app.storage.AppLogger

/**
 * Remembers, per connection, that a warning has already been logged for something that would
 * otherwise repeat on every matching message: message kinds the app sends that this desktop
 * can't read, and logs that arrive faster than they're stored.
 *
 * Each of those is logged the first time it appears and stays quiet after that.
 */
internal class ConnectionWarnings(private val name: String) {
    /**
     * Volatile so a flag set on one thread is seen by calls on other threads; each instance starts
     * false, so every new connection warns once again.
     */
    @Volatile private var unsupportedWarned = false
    @Volatile private var overflowWarned = false

    /** Logs the unsupported-message warning the first time it is asked; nothing after that. */
    fun warnUnreadableMessage(type: String) {
        if (unsupportedWarned) return
        // Set before logging, so later calls return at the check above.
        unsupportedWarned = true
        AppLogger.w("IphoneLink", "$name: the app sent a $type this desktop can't read; more on this connection are dropped quietly")
    }

    /** Logs the overflow warning the first time it is asked; nothing after that. */
    fun warnOverflow() {
        if (overflowWarned) return
        overflowWarned = true
        AppLogger.w("IphoneLink", "$name: logs arrive faster than they're stored; some are dropped on this connection")
    }
}
