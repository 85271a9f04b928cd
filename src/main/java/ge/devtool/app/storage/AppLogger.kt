package ge.devtool.app.storage

/** Writes a message as one line to stderr, with its level and tag; a throwable's stack trace follows it. */
object AppLogger {
    fun d(tag: String, message: String, throwable: Throwable? = null) = log("D", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log("I", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("$level/$tag: $message")
        throwable?.printStackTrace()
    }
}
