/*
 * Host stand-in: the start of the app here. Robolectric stands in for the device. This starts the
 * store server stand-in on a free loopback port, does the host's part (WorkManager's startup, the
 * user's grant of notifications, an older version of one catalog package on the device), points the
 * app at the stand-in through SessionStore.serverUrl, starts MainActivity, prints the texts on
 * screen and writes target/store-start.png.
 * Run: mvn -q test -Dtest=StoreStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.app.Application
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import app.valdaren.MainActivity
import app.valdaren.SessionStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StoreStart {
    @Test
    fun start() {
        val server = StoreServer().start()
        val app = RuntimeEnvironment.getApplication()
        WorkManager.initialize(app, Configuration.Builder().build())
        SessionStore(app).serverUrl = server.url
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Host.installPackage(app, "app.valdaren.sample.asistencia", 6)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idleUntil { server.requests.count { it.startsWith("GET /files/icons/") } >= 3 }
        Host.idleFor(500)
        val texts = Host.texts(activity.window.decorView)
        println("Servidor: ${server.url}")
        texts.forEach(::println)
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .forEach { println("Aviso: " + it.extras.getCharSequence("android.text")) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/store-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/store-start.png")
        server.stop()
    }
}

/** The host's part that the start and the tests share. */
object Host {
    /** Places a package on the device, as an earlier install would have. */
    fun installPackage(app: Application, packageName: String, versionCode: Long) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
        })
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    fun idleUntil(millis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    }

    /** The shown texts of every visible TextView under the view, in drawing order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
