/*
 * Exercises the install, update, unlock and open flows from the catalog cards to the intents
 * handed to Android, and the broadcast that reports a finished install. dataDir is overridden with
 * a per-test temp copy of the store data, so a test can alter an APK without touching the shared
 * files. Downloads land in files/apks as packageName-versionCode.apk and reach the installer
 * through the FileProvider URI. Tests then check two traces: the server's events list and the
 * session store's pending-install record.
 */
package app.valdaren

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.widget.EditText
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Host

class InstallTest : StoreTestBase() {
    override val dataDir: File = Files.createTempDirectory(File("target").toPath(), "store").toFile().also { File("stubs/store").copyRecursively(it) }

    /**
     * The shadow package manager answers false unless told otherwise, so tests that reach the
     * installer turn it on first.
     */
    private fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /** Waits for the system installer that the app opens. */
    private fun installerIntent(activity: MainActivity): Intent {
        // Downloading and checking run off the main thread, so the loop waits for a started
        // activity. nextStartedActivity removes what it returns, so the intent is kept from inside
        // the lambda.
        var intent: Intent? = null
        Host.idleUntil {
            intent = shadowOf(activity).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    @Test
    fun installsAnAppThroughTheSystemInstaller() {
        allowInstalls()
        val activity = launch()
        // within limits the tap to that card, since several cards show Instalar.
        tap(activity, "Instalar", within = "Inventario Planta")
        assertTrue("Instalar Inventario Planta" in dialogTexts())
        tapInDialog("Aceptar")
        val intent = installerIntent(activity)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The path is the provider root apks plus packageName-versionCode.apk, the same file
        // compared below.
        assertEquals(Uri.parse("content://app.pimovil.valdaren.fileprovider/apks/app.valdaren.sample.inventario-4.apk"), intent.data)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(activity.filesDir, "apks/app.valdaren.sample.inventario-4.apk")
        // The saved file must be byte-equal to the APK the server served.
        assertTrue(apk.readBytes().contentEquals(File(dataDir, "apks/inventario-4.apk").readBytes()))
        // One download event carrying the release id is expected, before the install itself is
        // known to finish.
        assertEquals("download", server.events.single().getString("action"))
        assertEquals("rel-inventario-4", server.events.single().getString("releaseId"))
        // The pending record keeps install as its action so the later package broadcast can report
        // it.
        assertEquals("install", store.pendingInstall("app.valdaren.sample.inventario")!!.action)
        // The card then offers to reopen the installer.
        assertTrue("Abrir instalador" in texts(activity))
    }

    @Test
    fun withoutInstallPermissionOpensTheSystemSetting() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = launch()
        tap(activity, "Instalar", within = "Inventario Planta")
        tapInDialog("Aceptar")
        // Without permission only the settings screen opens. The 300 ms sleep lets a stray
        // background download show up, yet no event or APK request may reach the server.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:app.pimovil.valdaren", intent.dataString)
        Thread.sleep(300)
        assertTrue(server.events.isEmpty())
        assertTrue(server.requests.none { it.startsWith("GET /files/apks/") })
    }

    @Test
    fun aDownloadThatFailsItsChecksumIsDeletedAndReported() {
        allowInstalls()
        val activity = launch()
        // Altering the APK after the catalog loaded makes its bytes disagree with the sha256
        // already sent, so the check after download must fail.
        File(dataDir, "apks/inventario-4.apk").writeText("altered")
        tap(activity, "Instalar", within = "Inventario Planta")
        tapInDialog("Aceptar")
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No fue posible iniciar la instalación", ShadowToast.getTextOfLatestToast())
        // The failed file is deleted, no pending record is kept and no installer starts.
        assertFalse(File(activity.filesDir, "apks/app.valdaren.sample.inventario-4.apk").exists())
        assertNull(store.pendingInstall("app.valdaren.sample.inventario"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updatesAnInstalledApp() {
        allowInstalls()
        // Installed code 6 leads to the release with code 7, whose file name appears in the URI,
        // and the recorded action is update.
        Host.installPackage(app, "app.valdaren.sample.asistencia", 6)
        val activity = launch()
        tap(activity, "Actualizar", within = "Control Asistencia")
        assertTrue("Actualizar Control Asistencia" in dialogTexts())
        tapInDialog("Aceptar")
        assertEquals(Uri.parse("content://app.pimovil.valdaren.fileprovider/apks/app.valdaren.sample.asistencia-7.apk"), installerIntent(activity).data)
        assertEquals("update", store.pendingInstall("app.valdaren.sample.asistencia")!!.action)
    }

    @Test
    fun unlocksAPrivateAppWithItsKey() {
        val activity = launch()
        // A locked app first asks for confirmation, then for a key in a second dialog.
        tap(activity, "Instalar", within = "Nómina Segura")
        assertTrue("App privada" in dialogTexts())
        val unlockDialog = ShadowDialog.getLatestDialog()
        tapInDialog("Aceptar")
        assertTrue("Ingresa la clave para continuar." in dialogTexts())
        val key = findAll(unlockDialog.window!!.decorView).filterIsInstance<EditText>().single()
        key.setText("abc")
        tapInDialog("Aceptar")
        Host.idleUntil { "Clave no válida." in dialogTexts() }
        // The server holds no key for nomina until this call, so abc above was refused and the
        // dialog stayed open.
        server.setKey("nomina", "n0mina-2026")
        // The key is surrounded by spaces, so success here requires the input to be trimmed before
        // sending.
        key.setText(" n0mina-2026 ")
        tapInDialog("Aceptar")
        Host.idleUntil { "Instalar Nómina Segura" in dialogTexts() }
        assertFalse(unlockDialog.isShowing)
    }

    @Test
    fun opensAnInstalledAppOrSaysItCannot() {
        Host.installPackage(app, "app.valdaren.sample.inventario", 4)
        val activity = launch()
        // The package is installed but has no launcher activity, so no launch intent exists and
        // the toast is expected.
        tap(activity, "Abrir")
        assertEquals("No fue posible abrir la aplicación", ShadowToast.getTextOfLatestToast())

        val launcher = ComponentName("app.valdaren.sample.inventario", "app.valdaren.sample.inventario.Inicio")
        // A MAIN/LAUNCHER activity for the package gives the lookup an intent to return.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        tap(activity, "Abrir")
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun reportsAFinishedInstallOfAPendingPackageOnly() {
        // The pending install is recorded directly, as the install flow would, without the UI.
        val inventario = ApiClient(store).fetchApps(emptyMap()).first { it.id == "inventario" }
        store.savePendingInstall(inventario, inventario.latestRelease!!, "install")

        // Robolectric registers the manifest's receiver without its <data android:scheme="package"/>,
        // so no package broadcast would match it; the host's part is to match it as a device does.
        shadowOf(app).registeredReceivers.forEach { it.intentFilter.addDataScheme("package") }
        // A package with no pending record must report nothing.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:app.valdaren.sample.otra")))
        Host.idleFor(0)
        Thread.sleep(300)
        assertTrue(server.events.isEmpty())

        // When the event can't be sent, the pending install stays and nothing reaches the
        // uncaught handler, which on a device ends the app.
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        // Closing a ServerSocket on port 0 leaves a port with nothing listening, so the event post
        // is refused.
        store.serverUrl = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:app.valdaren.sample.inventario")))
        Host.idleFor(0)
        // The wait lets the background report fail. Then nothing may have reached the uncaught
        // handler, and the record must remain for a later try.
        Thread.sleep(1000)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), uncaught)
        assertEquals("rel-inventario-4", store.pendingInstall("app.valdaren.sample.inventario")?.releaseId)
        store.serverUrl = server.url

        // PACKAGE_REPLACED is reported too, and the wait ends once the event is sent and the
        // record is cleared.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:app.valdaren.sample.inventario")))
        Host.idleUntil { server.events.isNotEmpty() && store.pendingInstall("app.valdaren.sample.inventario") == null }
        val event = server.events.single()
        assertEquals("install", event.getString("action"))
        assertEquals("rel-inventario-4", event.getString("releaseId"))
        assertEquals("app.valdaren.sample.inventario", event.getString("packageName"))
    }
}
