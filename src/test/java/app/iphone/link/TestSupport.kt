package app.iphone.link

import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.networkstore.NetworkMockStore
import ge.devtool.app.networkstore.NetworkStores
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files

/** Every test keeps its files in a fresh data directory, never the user's. */
val testDataDir: File = Files.createTempDirectory("devtool-test").toFile()
    .also { System.setProperty("devtool.dataDir", it.path) }

const val TOKEN_HEADER = "X-DevScenario-Token"

/** Stores whose mocks come from [mocksJson]. */
fun storesWithMocks(mocksJson: String): NetworkStores {
    val file = File.createTempFile("network-mocks", ".json", testDataDir).apply { writeText(mocksJson) }
    return NetworkStores(NetworkLogStore(), NetworkMockStore(file))
}

/** Runs [block] against the application as the program configures it. */
fun devtoolApp(
    registry: StoreRegistry = StoreRegistry(NetworkStores()),
    block: suspend ApplicationTestBuilder.() -> Unit,
) = testApplication {
    application { AppConfigurator.configureApplication(this, registry) }
    block()
}
