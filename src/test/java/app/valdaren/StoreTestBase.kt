package app.valdaren

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.Host
import stubs.StoreServer

/** The app pointed at the store server stand-in, as a user's device would be at its server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
abstract class StoreTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val store get() = SessionStore(app)
    protected lateinit var server: StoreServer

    protected open val dataDir = File("stubs/store")

    @Before
    fun startServer() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // FileProvider keeps its roots in a static cache, which would outlive this test's files folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        server = StoreServer(dataDir).start()
        store.serverUrl = server.url
    }

    @After
    fun stopServer() = server.stop()

    protected fun catalogRequests() = server.requests.count { it == "GET /api/store/apps" }

    /** Starts MainActivity and waits until its first catalog load has been shown. */
    protected fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idleUntil { "Cargando catálogo..." !in texts(activity) }
        return activity
    }

    protected fun texts(activity: MainActivity) = Host.texts(activity.window.decorView)

    protected fun dialogTexts() = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** Taps the nearest clickable view around the text, as a finger on that text would. */
    protected fun tap(root: View, text: String, within: String? = null) {
        val scope = within?.let { clickable(find(root, it)) } ?: root
        clickable(find(scope, text)).performClick()
        Host.idleFor(0)
    }

    protected fun tap(activity: MainActivity, text: String, within: String? = null) =
        tap(activity.window.decorView, text, within)

    protected fun tapInDialog(text: String) = tap(ShadowDialog.getLatestDialog().window!!.decorView, text)

    private fun clickable(view: View): View = if (view.hasOnClickListeners()) view else clickable(view.parent as View)

    protected fun find(root: View, text: String): View =
        findAll(root).firstOrNull { (it as? TextView)?.text?.toString() == text } ?: error("no view shows \"$text\"")

    protected fun findAll(root: View): List<View> =
        listOf(root) + ((root as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it)) } } ?: emptyList())
}
