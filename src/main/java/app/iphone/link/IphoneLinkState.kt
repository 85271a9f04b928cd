package app.iphone.link

/** Current state of the link to an iPhone. */
data class IphoneLinkState(
    val deviceId: String,
    val deviceName: String,
    val phase: TunnelState,
    val bundleId: String? = null,
    val sdkVersion: String? = null,
)
