package app.iphone.link

/** The USB tunnel to the phones. */
interface LatestSession {
    /** Runs one pass of the tunnel for [deviceId]; returns when it ends. */
    suspend fun runTunnel(deviceId: String)

    /** The tunnel address of [deviceId] while its tunnel runs, else null. */
    fun findAddress(deviceId: String): String?
}
