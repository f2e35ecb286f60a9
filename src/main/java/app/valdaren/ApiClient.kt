/*
 * Talks to the store server over HttpURLConnection. It loads the catalog as JSON and turns it into
 * StoreApp objects joined with installed version codes, posts events and unlock passwords, fetches
 * icons, and downloads APKs with a SHA-256 check. Catalog, event and unlock URLs are built from
 * store.serverUrl, while icon and APK URLs are used as given. JSON calls end in readJson, so a
 * non-2xx reply becomes a StoreApiException.
 */
package app.valdaren

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient(private val store: SessionStore) {

    /**
     * installedVersions maps package names to long version codes, the shape
     * InstalledApps.versions() returns.
     */
    fun fetchApps(installedVersions: Map<String, Long>): List<StoreApp> {
        return parseApps(fetchCatalog(), installedVersions)
    }

    fun fetchCatalog(): JSONObject {
        return getJson(store.serverUrl + "/api/store/apps")
    }

    /**
     * A missing "apps" array gives an empty list, and a missing latestRelease gives a null
     * release. installedVersionCode is looked up by package name, so an app absent from
     * installedVersions gets null.
     */
    fun parseApps(response: JSONObject, installedVersions: Map<String, Long>): List<StoreApp> {
        val array: JSONArray = response.optJSONArray("apps") ?: JSONArray()
        val apps = mutableListOf<StoreApp>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val release = item.optJSONObject("latestRelease")?.toRelease()
            apps.add(
                StoreApp(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    packageName = item.optString("packageName"),
                    description = item.optStringOrNull("description"),
                    iconUrl = item.optStringOrNull("iconUrl"),
                    locked = item.optBoolean("locked", false),
                    latestRelease = release,
                    installedVersionCode = installedVersions[item.optString("packageName")],
                ),
            )
        }
        return apps
    }

    /**
     * Returns null on a non-2xx status, and also when BitmapFactory cannot decode the body as an
     * image.
     */
    fun fetchIcon(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.requestMethod = "GET"
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            return null
        }
        return connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }

    fun sendEvent(app: StoreApp, release: Release?, action: String) {
        // A null release puts a null releaseId, which org.json treats as removing the key, so the
        // event is sent without it. Manufacturer and model are trimmed after joining, so an empty
        // part leaves no stray space.
        val body = JSONObject()
            .put("packageName", app.packageName)
            .put("releaseId", release?.id)
            .put("action", action)
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("osVersion", Build.VERSION.RELEASE)
            .put("appVersion", BuildConfig.VERSION_NAME)
        postJson(store.serverUrl + "/api/store/events", body)
    }

    /**
     * The reply body is ignored, so a rejected request reaches the caller only as the exception
     * thrown by readJson.
     */
    fun unlockPrivateApp(app: StoreApp, password: String) {
        val body = JSONObject().put("password", password)
        postJson(store.serverUrl + "/api/store/apps/${app.id}/unlock", body)
    }

    /**
     * A non-2xx status throws before the file is created. After the copy, a checksum mismatch
     * deletes the file and throws, so a normal return leaves a file whose hash matches
     * release.sha256.
     */
    fun downloadApk(release: Release, output: File, onProgress: (Int) -> Unit) {
        val connection = URL(release.apkUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.requestMethod = "GET"
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            throw IllegalStateException("No se pudo descargar la version")
        }
        val total = connection.contentLengthLong
        output.parentFile?.mkdirs()
        connection.inputStream.buffered().use { input ->
            FileOutputStream(output).use { fileOutput ->
                val buffer = ByteArray(8 * 1024)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    fileOutput.write(buffer, 0, read)
                    copied += read
                    // Progress is only reported when the server sends a content length
                    if (total > 0) {
                        // The multiplication is done in Long, so large files do not overflow Int;
                        // for example, 50,000 of 200,000 bytes gives 5,000,000 / 200,000 = 25.
                        onProgress(((copied * 100) / total).toInt())
                    }
                }
            }
        }
        // Discard the file when its hash doesn't match the release's checksum
        if (!sha256(output).equals(release.sha256, ignoreCase = true)) {
            output.delete()
            throw IllegalStateException("La descarga no paso verificacion")
        }
    }

    private fun getJson(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        return connection.readJson()
    }

    @Throws(StoreApiException::class, IOException::class, JSONException::class)
    private fun postJson(url: String, body: JSONObject): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.requestMethod = "POST"
        // Headers are set before outputStream is opened, because HttpURLConnection rejects request
        // properties once connected; writing the body sends the request, and readJson then reads
        // the reply.
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { output ->
            output.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        return connection.readJson()
    }

    @Throws(StoreApiException::class, IOException::class, JSONException::class)
    private fun HttpURLConnection.readJson(): JSONObject {
        // On error statuses the body comes from errorStream, which can be null; the text then
        // falls back to an empty string.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        if (responseCode !in 200..299) {
            // A nested object comes first: {"error":{"code":"X"}} gives code X with the default
            // title and message.
            val error = runCatching { JSONObject(text) }.getOrNull()?.optJSONObject("error")
            if (error != null) {
                throw StoreApiException(
                    code = error.optString("code", "STORE_API_ERROR"),
                    title = error.optString("title", "Servicio no disponible"),
                    message = error.optString("message", "No pudimos completar la solicitud en este momento."),
                    statusCode = responseCode,
                )
            }
            // Flat error body: "code" and "error" sit at the top level
            val fallback = runCatching { JSONObject(text) }.getOrNull()
            // For a flat body such as {"code":"X","error":"text"}, code and message come from it.
            // A non-JSON or empty body leaves fallback null, so every field takes its default
            // while statusCode keeps the real status.
            throw StoreApiException(
                code = fallback?.optString("code", "STORE_API_ERROR") ?: "STORE_API_ERROR",
                title = "Servicio no disponible",
                message = fallback?.optString("error", "No pudimos completar la solicitud en este momento.")
                    ?: "No pudimos completar la solicitud en este momento.",
                statusCode = responseCode,
            )
        }
        // A 2xx reply with a blank body parses as an empty object instead of failing.
        return JSONObject(text.ifBlank { "{}" })
    }

    private fun JSONObject.toRelease(): Release {
        // sizeBytes is read as a string and then parsed, so both 1024 and "1024" become 1024L,
        // while a missing or non-numeric value becomes null.
        return Release(
            id = optString("id"),
            appId = optStringOrNull("appId"),
            versionCode = optLong("versionCode"),
            versionName = optString("versionName"),
            apkUrl = optString("apkUrl"),
            sha256 = optString("sha256"),
            sizeBytes = optStringOrNull("sizeBytes")?.toLongOrNull(),
            changelog = optStringOrNull("changelog"),
        )
    }

    /**
     * A missing key, JSON null, a blank string and the literal text "null" are all treated as
     * absent and return null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        if (isNull(name)) return null
        return optString(name).takeIf { it.isNotBlank() && it != "null" }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters; downloadApk compares
        // the result ignoring case.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
