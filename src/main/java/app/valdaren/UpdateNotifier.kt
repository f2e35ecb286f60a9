/*
 * Shows or removes one notification that says how many new versions are available, and opens
 * MainActivity when tapped. notifyUpdates sends a count of zero or less to cancelUpdates.
 * Otherwise it checks the permission, creates the channel, and asks SessionStore whether this
 * count should be announced. It then posts under one fixed id and records the count. The Activity
 * extension requests the runtime permission on Android 13 and above.
 */
package app.valdaren

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

internal class UpdateNotifier(private val context: Context) {
    fun ensureChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Actualizaciones de PI Store", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Avisos cuando hay nuevas versiones disponibles"
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun notifyUpdates(count: Int) {
        if (count <= 0) {
            cancelUpdates()
            return
        }
        // Without permission it returns before SessionStore is touched, so the stored notice stays
        // unchanged.
        if (!canNotify()) return
        ensureChannel()
        val store = SessionStore(context)
        if (!store.shouldNotifyUpdates(count)) return
        val openIntent = Intent(context, MainActivity::class.java)
        // The fixed request code and FLAG_UPDATE_CURRENT make every post reuse and refresh the
        // same PendingIntent rather than create new ones.
        val pending = PendingIntent.getActivity(
            context,
            100,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For example, a count of 1 gives the singular text, and 3 gives "Hay 3 nuevas versiones
        // disponibles".
        val text = if (count == 1) {
            "Hay una nueva versión disponible"
        } else {
            "Hay $count nuevas versiones disponibles"
        }
        // With the same id, a repeat post replaces the earlier one, and setOnlyAlertOnce keeps it
        // silent; setAutoCancel(false) keeps it shown after a tap.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("PI Store")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(UPDATE_NOTIFICATION_ID, notification)
        // It is saved only after notify, so SessionStore compares later counts against what was
        // actually shown.
        store.saveUpdateNotice(count)
    }

    fun cancelUpdates() {
        NotificationManagerCompat.from(context).cancel(UPDATE_NOTIFICATION_ID)
        SessionStore(context).clearUpdateNotice()
    }

    /**
     * Below API 33 there is no runtime notification permission, so this returns true.
     */
    fun canNotify() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val CHANNEL_ID = "pi_store_updates"
        private const val UPDATE_NOTIFICATION_ID = 4100
    }
}

internal fun Activity.requestNotificationAccessIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
    ) {
        requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 4101)
    }
}
