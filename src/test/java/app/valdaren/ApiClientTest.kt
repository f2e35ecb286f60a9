/*
 * Checks how ApiClient turns failed or empty HTTP answers into StoreApiException fields or JSON
 * results. Most cases use answer(), which starts a throwaway loopback HttpServer with one fixed
 * status and body and points the session store at it. The nested-error case instead uses the
 * shared store server from StoreTestBase, whose locked app refuses every key.
 */
package app.valdaren

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiClientTest : StoreTestBase() {
    private val canned = mutableListOf<HttpServer>()

    @After
    fun stopCanned() = canned.forEach { it.stop(0) }

    /** Points the app at a server that answers every call with this status and body. */
    private fun answer(status: Int, body: String): ApiClient {
        // Port 0 lets the OS choose a free loopback port, which is read back below for the
        // address.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { canned.add(it) }
        http.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // For HttpServer, -1 means no body follows and 0 would mean a chunked body, so an
            // empty body must use -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        store.serverUrl = "http://127.0.0.1:${http.address.port}"
        return ApiClient(store)
    }

    private fun failure(client: ApiClient) = assertThrows(StoreApiException::class.java) { client.fetchCatalog() }

    @Test
    fun errorBodiesGiveTheServersTextsOrTheDefaults() {
        val nested = assertThrows(StoreApiException::class.java) {
            // The first locked catalog app is unlocked with a wrong key. The server's nested error
            // object then supplies the code, title and status.
            ApiClient(store).unlockPrivateApp(ApiClient(store).fetchApps(emptyMap()).first { it.locked }, "otra")
        }
        assertEquals(listOf("INVALID_KEY", "Clave no válida", 403), listOf(nested.code, nested.title, nested.statusCode))

        // This flat body has a code and an error text but no title. The expected title is the
        // client's default, and the message comes from the error field.
        val flat = failure(answer(409, """{"code":"LOCKED","error":"La tienda está cerrada."}"""))
        assertEquals(listOf("LOCKED", "Servicio no disponible", "La tienda está cerrada.", 409), listOf(flat.code, flat.title, flat.message, flat.statusCode))

        // An empty 502 body leaves every field to the defaults, while the status still comes
        // through.
        val empty = failure(answer(502, ""))
        assertEquals(
            listOf("STORE_API_ERROR", "Servicio no disponible", "No pudimos completar la solicitud en este momento.", 502),
            listOf(empty.code, empty.title, empty.message, empty.statusCode),
        )
    }

    @Test
    fun anEmptySuccessBodyIsAnEmptyObject() {
        // An empty 200 body is expected to read as an empty object rather than throw.
        assertEquals(0, answer(200, "").fetchCatalog().length())
    }
}
