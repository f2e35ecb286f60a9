/*
 * Reports a stored pending install to the server when a package broadcast arrives. It reads the
 * package name from the intent's data URI and keeps the broadcast open with goAsync. On a single
 * background thread it rebuilds a minimal StoreApp and Release from the stored record and calls
 * ApiClient.sendEvent. The record is cleared only after the send returns without throwing, and the
 * broadcast is finished in every case.
 */
package app.valdaren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class PackageInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val packageName = intent.data?.schemeSpecificPart ?: return
        // goAsync lets onReceive return while the work goes on; pending.finish() must run
        // afterwards or the broadcast stays open.
        val pending = goAsync()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val store = SessionStore(context)
                // With no record for this package nothing is sent, and the finally block still
                // finishes the broadcast.
                val install = store.pendingInstall(packageName) ?: return@execute
                ApiClient(store).sendEvent(
                    StoreApp(
                        id = "",
                        name = install.appName,
                        packageName = install.packageName,
                        description = null,
                        iconUrl = null,
                        locked = false,
                        latestRelease = null,
                        installedVersionCode = install.versionCode,
                    ),
                    Release(
                        id = install.releaseId,
                        appId = null,
                        versionCode = install.versionCode,
                        versionName = install.versionName,
                        apkUrl = "",
                        sha256 = "",
                        sizeBytes = null,
                        changelog = null,
                    ),
                    install.action,
                )
                store.clearPendingInstall()
            } catch (e: Exception) {
                // A failed send, with no network for example, only leaves the pending install stored.
            } finally {
                pending.finish()
            }
        }
        // The thread ends once the task is done.
        executor.shutdown()
    }
}
