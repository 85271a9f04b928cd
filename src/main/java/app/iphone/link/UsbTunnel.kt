package app.iphone.link

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch

/**
 * The USB tunnel: each pass runs the `devtool.tunnelCommand` setting with the device id appended.
 * The first line the command prints is the device's tunnel address, known while the command runs.
 */
class UsbTunnel(
    private val command: List<String> =
        System.getProperty("devtool.tunnelCommand", "usb-tunnel").split(' ').filter { it.isNotBlank() },
) : LatestSession {
    private val addresses = ConcurrentHashMap<String, String>()

    override suspend fun runTunnel(deviceId: String) {
        val process = ProcessBuilder(command + deviceId)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        try {
            coroutineScope {
                // Reads all the command prints so it never blocks on a full pipe; ends when it exits.
                launch(Dispatchers.IO) {
                    process.inputStream.bufferedReader().lineSequence().forEachIndexed { index, line ->
                        if (index == 0) addresses[deviceId] = line.trim()
                    }
                }
                try {
                    process.onExit().await()
                } finally {
                    process.destroy()
                }
            }
        } finally {
            addresses.remove(deviceId)
        }
    }

    override fun findAddress(deviceId: String): String? = addresses[deviceId]
}
