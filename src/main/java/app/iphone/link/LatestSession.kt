package app.iphone.link

/** The USB tunnel to the phones. */
interface LatestSession {
    /** Runs one pass of the tunnel for [serviceName]; returns when it ends. */
    suspend fun rewriteAsync(serviceName: String)

    /** The tunnel address of [deviceName] while its tunnel runs, else null. */
    fun findAddress(deviceName: String): String?
}
