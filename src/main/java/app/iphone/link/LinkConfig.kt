package app.iphone.link

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Dependencies and settings of a device link, gathered in one place.
 */
class LinkConfig(
    val session: LatestSession,
    val credentials: TunnelKitRefresher,
    val router: MessageRouter,
    val dispatcher: CoroutineDispatcher,
    val store: LinkServer,
    val nowMillis: () -> Long,
    val retries: Int,
)
