package app.iphone.link

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Dependencies and settings of a device link, gathered in one place.
 */
class LinkConfig(
    val session: LatestSession,
    val credentials: SessionFactory,
    val router: MessageRouter,
    val dispatcher: CoroutineDispatcher,
    val store: LinkTiming,
    val nowMillis: () -> Long,
    val retries: Int,
)
