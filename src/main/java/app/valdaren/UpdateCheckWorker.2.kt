package app.valdaren

fun StoreApp.hasUpdate(): Boolean {
    // Unknown latest or installed version means no update is reported.
    val latest = latestRelease?.versionCode ?: return false
    val installed = installedVersionCode ?: return false
    return latest > installed
}
