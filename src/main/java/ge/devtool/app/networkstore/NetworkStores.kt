package ge.devtool.app.networkstore

import java.util.concurrent.ConcurrentHashMap

/** The stores the routes and the iPhone links share. */
class NetworkStores(
    val logs: NetworkLogStore = NetworkLogStore(),
    val mocks: NetworkMockStore = NetworkMockStore(),
    /** The ids of the streams apps have posted. */
    val streams: MutableSet<String> = ConcurrentHashMap.newKeySet(),
)
