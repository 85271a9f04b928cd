package app.iphone.link

import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.engine.EmbeddedServer

/** Builds the embedded Ktor server. */
object ServerLauncher {

    /**
     * Creates the server bound to 127.0.0.1 on [port] plus any [additionalPorts].
     * The returned [EmbeddedServer] is not started yet.
     */
    fun createServer(
        port: Int,
        additionalPorts: List<Int> = emptyList(),
        storeRegistry: StoreRegistry,
    ): EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration> {
        // One connector per port, with [port] first; all share one module, so every port serves
        // the same routes.
        return embeddedServer(
            factory = Netty,
            configure = {
                (listOf(port) + additionalPorts).forEach { listenPort ->
                    connector {
                        // Loopback only, so the server cannot be reached from other machines on
                        // the network.
                        host = "127.0.0.1"
                        this.port = listenPort
                    }
                }
            },
            module = { AppConfigurator.configureApplication(this, storeRegistry) },
        )
    }
}
