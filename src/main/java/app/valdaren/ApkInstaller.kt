/*
 * Wraps an Activity to drive Android's install flow. The permission check, the settings screen and
 * the install hand-off are separate calls, so the caller decides their order.
 */
package app.valdaren

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands downloaded APKs to the system installer and opens installed apps.
 */
class ApkInstaller(private val activity: Activity) {
    /**
     * This is the per-app "install unknown apps" switch. It stays false until the user turns it on
     * in the screen opened below.
     */
    fun canInstallPackages(): Boolean = activity.packageManager.canRequestPackageInstalls()

    fun openInstallPermission() {
        // The package: URI opens the settings on this app's own entry.
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
        )
    }

    /**
     * The installer reads the file through the FileProvider declared in the manifest.
     */
    fun install(file: File) {
        // The authority must match the provider in the manifest, and the file must lie under one
        // of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    fun openApp(packageName: String): Boolean {
        // The launch intent is null when the package has no launcher activity or is not installed.
        // The caller gets false instead of a crash.
        val launch = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        activity.startActivity(launch)
        return true
    }
}
