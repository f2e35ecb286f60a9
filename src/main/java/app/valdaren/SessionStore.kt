/*
 * Keeps settings and short-lived state in the private "pi_store" SharedPreferences file: the
 * server URL, a single pending-install record, the last update-notice count and time, and a cached
 * catalog JSON string. Writes use apply(), which updates the in-memory preferences at once and
 * writes to disk later, so a read right after a save already sees the new value. pendingInstall
 * returns a record only after savePendingInstall stored the same package name and before
 * clearPendingInstall removes it.
 */
package app.valdaren

import android.content.Context

import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("pi_store", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("server_url", null)?.takeIf { it.isNotBlank() && it !in LEGACY_DEV_URLS } ?: "https://downloads.example"
        set(value) = prefs.edit().putString("server_url", value.trim().trimEnd('/')).apply()

    /**
     * There is one slot only, so saving again overwrites the record for any earlier package.
     */
    fun savePendingInstall(app: StoreApp, release: Release, action: String) {
        prefs.edit()
            .putString("pending_package", app.packageName)
            .putString("pending_app_name", app.name)
            .putString("pending_release_id", release.id)
            .putLong("pending_version_code", release.versionCode)
            .putString("pending_version_name", release.versionName)
            .putString("pending_action", action)
            .apply()
    }

    /**
     * Returns null when nothing is saved, the package differs or the release id is missing; other
     * fields default to the package name, 0, an empty string and "install".
     */
    fun pendingInstall(packageName: String): PendingInstall? {
        val storedPackage = prefs.getString("pending_package", null) ?: return null
        if (storedPackage != packageName) return null

        return PendingInstall(
            packageName = storedPackage,
            appName = prefs.getString("pending_app_name", packageName) ?: packageName,
            releaseId = prefs.getString("pending_release_id", null) ?: return null,
            versionCode = prefs.getLong("pending_version_code", 0L),
            versionName = prefs.getString("pending_version_name", "") ?: "",
            action = prefs.getString("pending_action", "install") ?: "install",
        )
    }

    fun clearPendingInstall() {
        prefs.edit()
            .remove("pending_package")
            .remove("pending_app_name")
            .remove("pending_release_id")
            .remove("pending_version_code")
            .remove("pending_version_name")
            .remove("pending_action")
            .apply()
    }

    /**
     * At first, lastCount -1 and lastAt 0 let any positive count through. After saving 3, a count
     * of 3 stays silent until 12 hours pass, while 4 notifies at once; 0 never does.
     */
    fun shouldNotifyUpdates(count: Int): Boolean {
        val lastCount = prefs.getInt("last_update_notice_count", -1)
        val lastAt = prefs.getLong("last_update_notice_at", 0L)
        val repeatCooldown = System.currentTimeMillis() - lastAt >= UPDATE_NOTICE_REPEAT_MS
        return count > 0 && (count != lastCount || repeatCooldown)
    }

    fun saveUpdateNotice(count: Int) {
        prefs.edit()
            .putInt("last_update_notice_count", count)
            .putLong("last_update_notice_at", System.currentTimeMillis())
            .apply()
    }

    fun clearUpdateNotice() {
        prefs.edit()
            .remove("last_update_notice_count")
            .remove("last_update_notice_at")
            .apply()
    }

    fun saveCachedCatalog(catalog: JSONObject) {
        prefs.edit()
            .putString("catalog_cache", catalog.toString())
            .putLong("catalog_cache_updated_at", System.currentTimeMillis())
            .apply()
    }

    fun cachedCatalog(): JSONObject? {
        val raw = prefs.getString("catalog_cache", null) ?: return null
        // Unparsable stored text yields null instead of throwing.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    companion object {
        private const val UPDATE_NOTICE_REPEAT_MS = 12 * 60 * 60 * 1000L
        private val LEGACY_DEV_URLS: Set<String> = setOf("http://10.0.2.2:37080", "http://127.0.0.1:37080")
    }
}
