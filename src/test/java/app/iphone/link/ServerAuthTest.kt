/*
 * Exercises the request guard and the token file end to end. The token file must be written
 * readable and writable by its owner only. Requests carrying a page Origin or a foreign Host are
 * refused. Bodies over the size cap are refused whether their length is declared or streamed.
 * Reading logs needs the token read from the file.
 */
package app.iphone.link

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import kotlin.test.Test
import kotlin.test.assertEquals

class ServerAuthTest {

    /**
     * One byte over 32 MiB (33,554,433 bytes), so a cap of exactly 32 MiB is exceeded by the
     * smallest margin.
     */
    private val overCap = 32 * 1024 * 1024 + 1

    @Test
    fun `the guard refuses pages, foreign hosts, big bodies and missing tokens, and serves the file's token`() = devtoolApp {
        ServerAuth.writeTokenFile()
        val tokenPath = ServerAuth.tokenFile.toPath()
        assertEquals(setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE), Files.getPosixFilePermissions(tokenPath))
        val token = Files.readString(tokenPath)

        assertEquals(HttpStatusCode.Forbidden, client.get("/api/status") { header(HttpHeaders.Origin, "http://page.example") }.status)
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/status") { header(HttpHeaders.Host, "evil.example") }.status)
        // A bracketed IPv6 loopback Host with a port is accepted, so the host check has to cope
        // with brackets and ports.
        assertEquals(HttpStatusCode.OK, client.get("/api/status") { header(HttpHeaders.Host, "[::1]:9100") }.status)

        val declared = client.post("/api/network-logs") {
            contentType(ContentType.Application.Json)
            setBody(ByteArray(overCap))
        }
        assertEquals(HttpStatusCode.PayloadTooLarge, declared.status)
        // WriteChannelContent declares no content length here, so the body arrives unsized and the
        // limit must be enforced while reading, not from the header alone.
        val streamed = client.post("/api/network-logs") {
            setBody(object : OutgoingContent.WriteChannelContent() {
                override val contentType = ContentType.Application.Json
                override suspend fun writeTo(channel: ByteWriteChannel) = channel.writeFully(ByteArray(overCap))
            })
        }
        assertEquals(HttpStatusCode.PayloadTooLarge, streamed.status)
        assertEquals("Request body too large.", streamed.bodyAsText())

        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/network-logs").status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/network-logs") { header(TOKEN_HEADER, "wrong") }.status)
        assertEquals(HttpStatusCode.OK, client.get("/api/network-logs") { header(TOKEN_HEADER, token) }.status)
    }
}
