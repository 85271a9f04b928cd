package app.iphone.link

/** Says whether a plugin is enabled. */
interface PluginDelegate {
    fun isPluginEnabled(id: String): Boolean
}
