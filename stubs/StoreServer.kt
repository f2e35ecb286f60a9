/*
 * Store server stand-in: the private store's server cannot be had here, so this small HTTP server
 * on 127.0.0.1 answers the calls that ApiClient makes, computing each answer from the data in
 * stubs/store (catalog.json, the APK files and the icons beside it).
 * It holds no unlock key of its own: every key is refused until a test's own call to setKey.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StoreServer(private val dataDir: File = File("stubs/store")) {
    private lateinit var server: HttpServer
    private val keys = ConcurrentHashMap<String, String>()

    /** Every request as "METHOD /path", in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Every event body posted to /api/store/events. */
    val events = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Port 0 takes a free one; 37080 is refused because the app ignores it as a legacy address. */
    fun start(port: Int = 0): StoreServer {
        require(port != 37080) { "37080 is the app's legacy address" }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun setKey(appId: String, key: String) {
        keys[appId] = key
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests.add("$method $path")
        val unlock = Regex("/api/store/apps/([^/]+)/unlock").matchEntire(path)
        when {
            method == "GET" && path == "/api/store/apps" -> catalog(exchange)
            method == "GET" && path.startsWith("/files/") -> file(exchange, path.removePrefix("/files/"))
            method == "POST" && unlock != null -> unlock(exchange, unlock.groupValues[1])
            method == "POST" && path == "/api/store/events" -> event(exchange)
            else -> error(exchange, 404, "NOT_FOUND", "Recurso no encontrado", "La tienda no ofrece $method $path.")
        }
    }

    private fun catalog(exchange: HttpExchange) {
        val source = File(dataDir, "catalog.json")
        if (!source.isFile) {
            error(exchange, 404, "CATALOG_NOT_FOUND", "Catálogo no publicado", "La tienda aún no tiene un catálogo publicado.")
            return
        }
        val apps = JSONArray()
        val entries = JSONObject(source.readText()).getJSONArray("apps")
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            apps.put(
                JSONObject()
                    .put("id", entry.getString("id"))
                    .put("name", entry.getString("name"))
                    .put("packageName", entry.getString("packageName"))
                    .put("description", entry.opt("description") ?: JSONObject.NULL)
                    .put("iconUrl", entry.optString("icon").takeIf { it.isNotEmpty() && it != "null" }?.let { "$url/files/icons/$it" } ?: JSONObject.NULL)
                    .put("locked", entry.optBoolean("locked"))
                    .put("latestRelease", entry.optJSONObject("release")?.let { release(entry.getString("id"), it) } ?: JSONObject.NULL),
            )
        }
        json(exchange, 200, JSONObject().put("apps", apps))
    }

    private fun release(appId: String, release: JSONObject): JSONObject {
        val apk = File(dataDir, "apks/" + release.getString("apk"))
        val bytes = apk.readBytes()
        return JSONObject()
            .put("id", release.getString("id"))
            .put("appId", appId)
            .put("versionCode", release.getLong("versionCode"))
            .put("versionName", release.getString("versionName"))
            .put("apkUrl", "$url/files/apks/${apk.name}")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("sizeBytes", bytes.size.toLong())
            .put("changelog", release.opt("changelog") ?: JSONObject.NULL)
    }

    private fun file(exchange: HttpExchange, name: String) {
        val file = File(dataDir, name)
        if (name.contains("..") || !file.isFile) {
            error(exchange, 404, "FILE_NOT_FOUND", "Archivo no encontrado", "La tienda no tiene $name.")
            return
        }
        send(exchange, 200, file.readBytes(), if (name.endsWith(".png")) "image/png" else "application/vnd.android.package-archive")
    }

    private fun unlock(exchange: HttpExchange, appId: String) {
        val password = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("password")
        val key = keys[appId]
        if (key != null && key == password) {
            json(exchange, 200, JSONObject())
        } else {
            error(exchange, 403, "INVALID_KEY", "Clave no válida", "La clave no autoriza la instalación de esta app.")
        }
    }

    private fun event(exchange: HttpExchange) {
        val event = JSONObject(exchange.requestBody.readBytes().decodeToString())
        events.add(event)
        println(event)
        json(exchange, 200, JSONObject())
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, title: String, message: String) {
        json(exchange, status, JSONObject().put("error", JSONObject().put("code", code).put("title", title).put("message", message)))
    }

    private fun json(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
