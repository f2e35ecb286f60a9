/*
 * One published app build: version code and name, APK URL, sha256 value, optional size and
 * changelog.
 */
package app.valdaren

data class Release(
    val id: String,
    val appId: String?,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long?,
    val changelog: String?,
)
