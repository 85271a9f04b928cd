package app.iphone.link

/** An open text link to the app on the phone. */
interface TunnelSession {
    /** The next text frame; null once the link is closed. */
    suspend fun receive(): String?

    /** Sends one text frame. */
    suspend fun send(text: String)

    fun close()
}
