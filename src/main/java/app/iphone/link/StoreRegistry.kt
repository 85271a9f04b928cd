package app.iphone.link

import ge.devtool.app.networkstore.NetworkStores

class StoreRegistry(
    val stores: NetworkStores,
    val commandRelay: CommandRelay = CommandRelay(),
    val pluginGate: PluginGate = PluginGate(),
) {
    /**
     * Built once at construction, sharing the same stores and plugin gate.
     */
    val mockHandler: NetworkMockHandler = NetworkMockHandler(stores, pluginGate)
}
