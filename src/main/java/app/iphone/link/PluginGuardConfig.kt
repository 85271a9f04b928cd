/*
 * Settings that guard fills in; gate must be assigned before the plugin reads it.
 */
package app.iphone.link

internal class PluginGuardConfig {
    var pluginId: String = ""
    lateinit var gate: PluginGate
}
