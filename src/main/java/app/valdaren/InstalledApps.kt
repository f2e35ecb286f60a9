/*
 * Maps the package name of each installed package returned by the package manager to its long
 * version code, the shape ApiClient.fetchApps expects.
 */
package app.valdaren

import android.content.Context
import android.content.pm.PackageInfo

class InstalledApps(private val context: Context) {
    fun versions(): Map<String, Long> {
        val manager = context.packageManager
        return manager.getInstalledPackages(0)
            .associate { packageInfo -> packageInfo.packageName to packageInfo.versionCodeCompat() }
    }

    private fun PackageInfo.versionCodeCompat(): Long {
        return longVersionCode
    }
}
