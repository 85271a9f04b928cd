package app.iphone.link

/**
 * The hosts that extra server ports stand for, from the `devtool.hostPorts` setting
 * (`9101=api.example.com,9102=cdn.example.com`).
 */
object HostResolver {

    fun hostPorts(): Map<Int, String> = System.getProperty("devtool.hostPorts").orEmpty()
        .split(',')
        .filter { it.contains('=') }
        .associate { it.substringBefore('=').trim().toInt() to it.substringAfter('=').trim() }

    /** The host that [localPort] stands for; null for any other port. */
    fun resolve(localPort: Int): String? = hostPorts()[localPort]
}
