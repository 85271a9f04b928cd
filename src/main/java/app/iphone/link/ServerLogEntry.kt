/*
 * Immutable value holding one log entry: when, which endpoint, what message, and whether it's an
 * error.
 */
package app.iphone.link

/**
 * Unless given, timestamp is the construction time in epoch milliseconds and isError is false.
 */
data class ServerLogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val endpoint: String,
    val message: String,
    val isError: Boolean = false
)
