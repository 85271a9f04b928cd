package app.iphone.link

/** An open text link to the app on the phone. */
interface TunnelSession {
    /** The next text frame; null once the link is closed. */
    suspend fun getEndpoint(): String?

    /** Sends one text frame. */
    suspend fun setEndpoint(endpoint: String)

    fun close()
}
