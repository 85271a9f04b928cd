package ge.devtool.app.networkstore

import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppPaths
import java.io.File

/** The mocks the user defined in [file], read once when the store is created; no file means no mocks. */
class NetworkMockStore(file: File = AppPaths.dataDir.resolve("network-mocks.json")) {
    private val content: NetworkMocksFile =
        if (file.exists()) wireJson.decodeFromString(NetworkMocksFile.serializer(), file.readText()) else NetworkMocksFile()

    fun getAll(): List<NetworkMock> = content.mocks

    fun rules(): MockRules = content.rules

    fun fallback(): NetworkMock = content.fallback

    /** The first mock, in file order, whose set conditions all hold; null when none does. */
    fun find(
        method: String,
        url: String,
        headers: Map<String, String>,
        queryParams: Map<String, String>,
        body: String?,
        contentType: String?,
    ): NetworkMock? = content.mocks.firstOrNull { mock ->
        (mock.method == null || mock.method.equals(method, ignoreCase = true)) &&
            (mock.url == null || url.contains(mock.url)) &&
            mock.headers.all { (name, value) -> headers[name] == value } &&
            mock.queryParams.all { (name, value) -> queryParams[name] == value } &&
            (mock.body == null || body?.contains(mock.body) == true) &&
            (mock.contentType == null || contentType?.startsWith(mock.contentType) == true)
    }
}
