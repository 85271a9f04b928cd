package app.iphone.link

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Dependencies and settings of a device link, gathered in one place.
 */
class LinkConfig(
    val tunnel: LatestSession,
    val sessionFactory: SessionFactory,
    val router: MessageRouter,
    val dispatcher: CoroutineDispatcher,
    val timing: LinkTiming,
    val nowMillis: () -> Long,
    val appPort: Int,
)
