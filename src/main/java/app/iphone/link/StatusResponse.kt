package app.iphone.link

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether the server is running and whether a desktop client is connected. */
@Serializable
@SerialName("ge.devtool.app.routes.StatusResponse")
data class StatusResponse(val serverRunning: Boolean, val desktopConnected: Boolean)
