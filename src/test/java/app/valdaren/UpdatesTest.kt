/*
 * Covers the background update check and its notice: the WorkManager schedule set at launch, the
 * worker's result, caching and notification, the notifier's cancel on zero, the twelve-hour repeat
 * rule, server address normalisation and the pending-install record. Workers run directly through
 * TestListenableWorkerBuilder, so their Result is checked without scheduling. The notification
 * manager shadow shows what was posted. Several tests write the pi_store preferences directly to
 * set timestamps or remove fields.
 */
package app.valdaren

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class UpdatesTest : StoreTestBase() {
    /**
     * A getter, so each read sees the notifications posted up to that moment.
     */
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun noticeText() = notices.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * startWork().get() blocks until the worker ends and returns its Result.
     */
    private fun runWorker() = TestListenableWorkerBuilder.from(app, UpdateCheckWorker::class.java).build().startWork().get()

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()

    @Test
    fun startSchedulesTheCheckWhichCachesCountsAndNotifies() {
        launch()
        // Launch is expected to enqueue the periodic check under one unique name. runSoon adds a
        // one-time run under another name, so both coexist.
        assertEquals(WorkInfo.State.ENQUEUED, work("pi_store_update_check_periodic").state)
        UpdateCheckWorker.runSoon(app)
        assertEquals(WorkInfo.State.ENQUEUED, work("pi_store_update_check_now").state)

        // Clearing the last notice and the cached catalog makes the worker's own effects visible.
        store.clearUpdateNotice()
        app.getSharedPreferences("pi_store", 0).edit().remove("catalog_cache").commit()
        Host.installPackage(app, "app.valdaren.sample.asistencia", 6)
        // Code 3 is below inventario's release 4 and code 6 below asistencia's 7, so two updates
        // give the plural text.
        Host.installPackage(app, "app.valdaren.sample.inventario", 3)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(4, store.cachedCatalog()!!.getJSONArray("apps").length())
        assertEquals("Hay 2 nuevas versiones disponibles", noticeText())
    }

    @Test
    fun theCheckRetriesWhenTheServerFails() {
        server.stop()
        // A failed fetch asks WorkManager to retry and leaves no cache behind.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertNull(store.cachedCatalog())
    }

    @Test
    fun startAsksForNoticesAndTheNoticeOpensTheStore() {
        // With the permission denied, launch is expected to request it, and no notice may be
        // posted.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS")
        Host.installPackage(app, "app.valdaren.sample.asistencia", 6)
        val activity = launch()
        assertTrue("android.permission.POST_NOTIFICATIONS" in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(notices.isEmpty())

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        UpdateNotifier(app).notifyUpdates(1)
        assertEquals("Hay una nueva versión disponible", noticeText())
        // savedIntent is the intent wrapped in the PendingIntent, and it must target MainActivity
        // so the notice opens the store.
        val open = shadowOf(notices.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun zeroUpdatesCancelTheNoticeAndItsRecord() {
        val notifier = UpdateNotifier(app)
        notifier.notifyUpdates(2)
        assertEquals(1, notices.size)
        // Zero removes the notice. Posting 2 again afterwards proves the saved record was cleared,
        // since an unchanged count is held back for twelve hours.
        notifier.notifyUpdates(0)
        assertTrue(notices.isEmpty())
        notifier.notifyUpdates(2)
        assertEquals(1, notices.size)
    }

    @Test
    fun theSameCountRepeatsOnlyAfterTwelveHours() {
        // The same count is held back, a different count is not, and zero never notifies.
        assertTrue(store.shouldNotifyUpdates(3))
        store.saveUpdateNotice(3)
        assertFalse(store.shouldNotifyUpdates(3))
        assertTrue(store.shouldNotifyUpdates(4))
        assertFalse(store.shouldNotifyUpdates(0))
        val prefs = app.getSharedPreferences("pi_store", 0)
        // 3_600_000 ms is one hour, so 11 h ago is inside the window and 13 h ago is outside it.
        prefs.edit().putLong("last_update_notice_at", System.currentTimeMillis() - 11 * 3_600_000L).commit()
        assertFalse(store.shouldNotifyUpdates(3))
        prefs.edit().putLong("last_update_notice_at", System.currentTimeMillis() - 13 * 3_600_000L).commit()
        assertTrue(store.shouldNotifyUpdates(3))
    }

    @Test
    fun theServerAddressIsTrimmedAndFallsBackToTheDefault() {
        // The address is trimmed and its trailing slash removed. A blank value falls back to the
        // default, and so does port 37080, which StoreServer refuses to use.
        store.serverUrl = "  http://127.0.0.1:8085/ "
        assertEquals("http://127.0.0.1:8085", store.serverUrl)
        store.serverUrl = " "
        assertEquals("https://downloads.example", store.serverUrl)
        store.serverUrl = "http://127.0.0.1:37080/"
        assertEquals("https://downloads.example", store.serverUrl)
    }

    @Test
    fun aPendingInstallBelongsToItsPackageAndNeedsARelease() {
        val inventario = ApiClient(store).fetchApps(emptyMap()).first { it.id == "inventario" }
        store.savePendingInstall(inventario, inventario.latestRelease!!, "install")
        // A record answers only for its own package, and removing the stored release id makes it
        // read as absent.
        assertNull(store.pendingInstall("app.valdaren.sample.nomina"))
        assertEquals("rel-inventario-4", store.pendingInstall("app.valdaren.sample.inventario")!!.releaseId)
        app.getSharedPreferences("pi_store", 0).edit().remove("pending_release_id").commit()
        assertNull(store.pendingInstall("app.valdaren.sample.inventario"))
    }
}
