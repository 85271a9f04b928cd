package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/** Writes files that only their owner can read. */
object PrivateFiles {
    private val ownerOnly = PosixFilePermissions.fromString("rw-------")

    /** Creates the parent folders, makes the file owner-only, then writes [text] into it. */
    fun writeText(file: File, text: String) {
        file.absoluteFile.parentFile.mkdirs()
        val path = file.toPath()
        // Created or narrowed before the text goes in, so no one else can ever read it.
        if (Files.exists(path)) {
            Files.setPosixFilePermissions(path, ownerOnly)
        } else {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerOnly))
        }
        file.writeText(text)
    }
}
