/*
 * Snapshot of an in-progress install, rebuilt by SessionStore.pendingInstall.
 */
package app.valdaren

data class PendingInstall(
    val packageName: String,
    val appName: String,
    val releaseId: String,
    val versionCode: Long,
    val versionName: String,
    val action: String,
)
