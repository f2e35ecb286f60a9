/*
 * A WorkManager job fetches the catalog, caches it in SessionStore and counts apps whose installed
 * version code is below their latest release's. It then hands that count to UpdateNotifier.
 * schedule registers a six-hourly periodic check under one unique name, and UPDATE swaps in the
 * new request's settings for an existing one. runSoon enqueues a one-off check that is dropped
 * while a same-named one is still pending or running (KEEP). Both need a connected network.
 */
package app.valdaren

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            val sessionStore = SessionStore(applicationContext)
            val installedApps = InstalledApps(applicationContext).versions()
            val catalog = ApiClient(sessionStore).fetchCatalog()
            sessionStore.saveCachedCatalog(catalog)

            // A second ApiClient parses the same catalog together with the installed versions read
            // earlier.
            val apps = ApiClient(sessionStore).parseApps(catalog, installedApps)
            val updatesAvailable = apps.count { app ->
                val installedVersion = app.installedVersionCode ?: return@count false
                val latestRelease = app.latestRelease ?: return@count false
                installedVersion < latestRelease.versionCode
            }

            UpdateNotifier(applicationContext).notifyUpdates(updatesAvailable)

            Result.success()
        } catch (e: Exception) {
            // Any failure, such as a fetch or parse error, asks WorkManager to rerun with
            // exponential backoff starting at 30 minutes.
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "pi_store_update_check_periodic"
        private const val REFRESH_WORK_NAME = "pi_store_update_check_now"

        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun runSoon(context: Context) {
            val request = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                REFRESH_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}

/**
 * Uses the same rule as the worker's count: false if either version is unknown, and true only when
 * latest is strictly greater, for example 7 over 5.
 */
fun hasUpdate(app: StoreApp): Boolean {
    val latest = app.latestRelease?.versionCode ?: return false
    val installed = app.installedVersionCode ?: return false
    return latest > installed
}
