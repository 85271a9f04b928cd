package app.iphone.link

internal class PluginGuardConfig {
    var scenarioName: String = ""
    /**
     * Reading this before guard assigns it throws, since it is lateinit.
     */
    lateinit var registry: PluginGate
}
