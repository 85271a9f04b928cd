package ge.devtool.app.storage

import java.io.File

/** Where the program keeps its files. */
object AppPaths {
    /** The `devtool.dataDir` setting, default `<user.home>/.devtool`. */
    val dataDir: File
        get() = File(System.getProperty("devtool.dataDir") ?: "${System.getProperty("user.home")}/.devtool")
}
