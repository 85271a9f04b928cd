package app.iphone.link

import ge.devtool.app.networkstore.NetworkStores
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Starts the local server and one link per configured iPhone, and runs until stopped.
 * Settings: `devtool.port` (default 9100), `devtool.iphones` (`udid` or `udid=label`, comma-separated)
 * and `devtool.iphoneAppPort` (default 9200), the port the app listens on.
 */
fun main() {
    val registry = StoreRegistry(NetworkStores())
    ServerAuth.writeTokenFile()
    val port = System.getProperty("devtool.port", "9100").toInt()
    val hostPorts = HostResolver.hostPorts().keys.toList()
    val server = ServerLauncher.createServer(port, hostPorts, registry)
    val appPort = System.getProperty("devtool.iphoneAppPort", "9200").toInt()
    val tunnel = UsbTunnel()
    val links = CoroutineScope(Dispatchers.IO)
    for (entry in System.getProperty("devtool.iphones").orEmpty().split(',').filter { it.isNotBlank() }) {
        val udid = entry.substringBefore('=').trim()
        val label = entry.substringAfter('=', udid).trim()
        val router = MessageRouter(LinkFrameHandler(registry.mockHandler))
        val config = LinkConfig(tunnel, IphoneLinkTransport(), router, Dispatchers.IO, LinkTiming(), System::currentTimeMillis, appPort)
        links.launch {
            IphoneLinker(udid, label, config) { state ->
                AppLogger.i("IphoneLink", "$label: ${state.phase}" + (state.bundleId?.let { " $it (SDK ${state.sdkVersion})" } ?: ""))
            }.start()
        }
    }
    // On stop, the links end their tunnel commands instead of leaving them running.
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { links.coroutineContext.job.cancelAndJoin() } })
    AppLogger.i("Main", "Serving on 127.0.0.1 port ${(listOf(port) + hostPorts).joinToString()}; token in ${ServerAuth.tokenFile}")
    server.start(wait = true)
}
