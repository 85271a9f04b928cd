package app.iphone.link

/** Opens the link to the app at a WebSocket url. */
interface SessionFactory {
    suspend fun openSession(url: String): TunnelSession
}
