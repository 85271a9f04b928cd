package app.iphone.link

import ge.devtool.app.networkstore.NetworkStores

class StoreRegistry(
    val stores: NetworkStores,
    val preferences: CommandRelay = CommandRelay(),
    val settings: PluginGate = PluginGate(),
) {
    /**
     * Built once at construction, sharing the same stores and settings instances.
     */
    val manager: NetworkMockHandler = NetworkMockHandler(stores, settings)
}
