package app.iphone.link

/**
 * Decides whether a request is allowed to drive a given plugin,
 * by asking the current [PluginDelegate].
 */
class PluginGate {
    /**
     * Volatile so a delegate swapped on one thread is seen by later checks on any thread.
     */
    @Volatile
    private var delegate: PluginDelegate = DefaultPluginDelegate

    /**
     * Replaces the default delegate; the swap takes effect on the next check.
     */
    fun setDelegate(delegate: PluginDelegate) {
        this.delegate = delegate
    }

    /** @return true when the plugin with [id] is enabled. */
    fun isPluginEnabled(id: String): Boolean = delegate.isPluginEnabled(id)

    companion object {
        /**
         * Body returned when a plugin that is not enabled is requested.
         */
        fun disabledPluginResponse(plugin: String): Map<String, String> = mapOf(
            "error" to "Plugin not enabled",
            "plugin" to plugin,
            "message" to "The '$plugin' plugin must be enabled to use this endpoint. Enable it from the Plugin Manager.",
        )
    }
}
