package app.iphone.link

/**
 * A plugin is enabled unless its id is listed in the `devtool.disabledPlugins` setting
 * (comma-separated), read at each check.
 */
object DefaultPluginDelegate : PluginDelegate {
    override fun isPluginEnabled(id: String): Boolean =
        System.getProperty("devtool.disabledPlugins").orEmpty().split(',').none { it.trim() == id }
}
