/*
 * Runs UsbTunnelHolder on virtual time with a fake session whose third pass throws and whose ninth
 * pass lasts ten seconds, recording each start. The pauses double 1, 2, 4 up to 32, then hold at
 * 60. After the long pass the gap is 11, which is 10 running plus a reset 1-second pause, and then
 * 1 and 2 again.
 */
package app.iphone.link

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

class UsbTunnelHolderTest {

    @Test
    fun `quick or failed passes back off exponentially up to the cap, and a long pass resets it`() = runTest {
        val starts = mutableListOf<Long>()
        val tunnel = object : LatestSession {
            override suspend fun runTunnel(deviceId: String) {
                starts += testScheduler.currentTime
                when (starts.size) {
                    3 -> error("the tunnel tool failed")
                    9 -> delay(10.seconds)
                }
            }

            override fun findAddress(deviceId: String): String? = null
        }
        val hold = launch { UsbTunnelHolder("udid-1", "Test iPhone", tunnel, LinkTiming()) { testScheduler.currentTime }.holdTunnel() }
        testScheduler.advanceTimeBy(200_000)
        hold.cancel()
        val pauses = starts.zipWithNext { a, b -> (b - a) / 1000 }
        assertEquals(listOf<Long>(1, 2, 4, 8, 16, 32, 60, 60, 11, 1, 2), pauses.take(11))
    }
}
