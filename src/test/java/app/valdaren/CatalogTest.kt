/*
 * Drives MainActivity under Robolectric against the store server and checks what the catalog
 * screen shows: cards and their order, error cards for server and network failures, chip and
 * search filters, pull to reload, the updates tab and the detail view. Tests install packages
 * through Host before launch. They then read the whole view tree as a flat list of texts in layout
 * order, so a changed label or order breaks these lists. catalogRequests() counts catalog fetches,
 * which tells a real reload from reuse of what is already shown.
 */
package app.valdaren

import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Host
import stubs.StoreServer

class CatalogTest : StoreTestBase() {
    @Test
    fun opensTheStoreWithACardPerAppAndCachesTheCatalog() {
        // Installed code 6 is below this app's release, whose APK is asistencia-7 in InstallTest,
        // which gives the one update. Inventario at 4 matches its release, so its card offers
        // Abrir.
        Host.installPackage(app, "app.valdaren.sample.asistencia", 6)
        Host.installPackage(app, "app.valdaren.sample.inventario", 4)
        val activity = launch()
        // The list expects the initials RR on one card, so three decoded bitmaps is the settled
        // state.
        Host.idleUntil { findAll(activity.window.decorView).count { (it as? ImageView)?.drawable is BitmapDrawable } == 3 }
        assertEquals(
            listOf(
                "PI Store", "PI", "Directorio de apps", "Todas", "Instaladas", "No instaladas", "1 actualización disponible",
                "Inventario Planta", "Versión 1.3.0", "Abrir",
                "Nómina Segura", "Privada", "Versión 2.0.0", "Instalar",
                "RR", "Rutas Reparto", "Pendiente", "Instalar",
                "Control Asistencia", "Actualización disponible", "Actualizar",
                "▦", "Aplicaciones", "⇩", "Actualizaciones",
            ),
            texts(activity),
        )
        // A successful load is expected to be cached with all four apps, including the locked one.
        assertEquals(4, store.cachedCatalog()!!.getJSONArray("apps").length())
    }

    @Test
    fun showsTheServersOwnErrorAndRetries() {
        // A fresh empty directory has no catalog.json, so the restarted server answers 404
        // CATALOG_NOT_FOUND. The card must show that error's own title and message.
        val empty = Files.createTempDirectory(File("target").toPath(), "store").toFile()
        server.stop()
        server = StoreServer(empty).start()
        store.serverUrl = server.url
        val activity = launch()
        // drop(2) skips the header texts and dropLast(4) skips the bottom bar's two icon and label
        // pairs, leaving only the error card.
        assertEquals(
            listOf("Catálogo no disponible", "↓", "Catálogo no publicado", "La tienda aún no tiene un catálogo publicado.", "Reintentar"),
            texts(activity).drop(2).dropLast(4),
        )
        // Once the data is copied in, the same server can answer. Two catalog requests then prove
        // that the retry fetched again.
        dataDir.copyRecursively(empty)
        tap(activity, "Reintentar")
        Host.idleUntil { "Inventario Planta" in texts(activity) }
        assertEquals(2, catalogRequests())
    }

    @Test
    fun showsFixedTextsForNetworkFailures() {
        // With the server stopped, the connection is refused, and the app must show its own fixed
        // texts.
        server.stop()
        val refused = launch()
        assertTrue(texts(refused).containsAll(listOf("Servicio no disponible", "No pudimos cargar el catálogo en este momento. Intenta nuevamente en unos segundos.")))

        // A socket with backlog 1 completes the connect but never answers, so only a read timeout
        // can end the request. The 30 s wait leaves room for it.
        java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { silent ->
            store.serverUrl = "http://127.0.0.1:${silent.localPort}"
            // launch() is not used because it waits for loading to end, which is the slow part
            // here.
            val slow = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.idleUntil(30_000) { "Tiempo de espera agotado" in texts(slow) }
        }
    }

    @Test
    fun keepsTheCachedListWhenTheServerFails() {
        // The first launch fills the catalog cache, and the second activity starts with the server
        // down.
        launch()
        server.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The list must come from the cache at once and still be there after the failing fetch had
        // time to finish, with no retry card replacing it.
        Host.idleFor(0)
        assertTrue("Inventario Planta" in texts(activity))
        Thread.sleep(500)
        Host.idleFor(0)
        assertTrue("Inventario Planta" in texts(activity))
        assertFalse("Reintentar" in texts(activity))
    }

    @Test
    fun narrowsTheListByChipAndSearch() {
        Host.installPackage(app, "app.valdaren.sample.inventario", 4)
        val activity = launch()
        tap(activity, "Instaladas")
        assertEquals(listOf("Inventario Planta"), cardNames(activity))
        tap(activity, "No instaladas")
        assertEquals(listOf("Nómina Segura", "Rutas Reparto", "Control Asistencia"), cardNames(activity))
        tap(activity, "Todas")
        val search = findAll(activity.window.decorView).filterIsInstance<EditText>().single()
        // Upper-case DESPACHO matches a card whose name lacks that word. So the search is expected
        // to ignore case and look at more than the name.
        search.setText("DESPACHO")
        assertEquals(listOf("Rutas Reparto"), cardNames(activity))
        search.setText("asistencia")
        assertEquals(listOf("Control Asistencia"), cardNames(activity))
        search.setText("zzz")
        // No match shows both an empty-state title and a subtitle.
        assertTrue(texts(activity).containsAll(listOf("Sin resultados para esa búsqueda", "Sin coincidencias")))
    }

    @Test
    fun pullingDownFarEnoughReloads() {
        val activity = launch()
        val scroll = findAll(activity.window.decorView).filterIsInstance<ScrollView>().single()
        fun pull(distanceDp: Int) {
            // A down event, then an up event 50 ms later and distanceDp lower, with no moves in
            // between, counts as a pull. dp() keeps the distance density-independent.
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 10f + activity.dp(distanceDp), 0))
            // The sleep gives any reload started by the pull time to reach the server before the
            // count is read.
            Thread.sleep(300)
        }
        // A 60 dp pull must not reload while 80 dp must, so the threshold lies between them.
        pull(60)
        assertEquals(1, catalogRequests())
        pull(80)
        Host.idleUntil { catalogRequests() == 2 }
    }

    @Test
    fun updatesTabListsInstalledAppsWithANewerRelease() {
        Host.installPackage(app, "app.valdaren.sample.asistencia", 6)
        val activity = launch()
        tap(activity, "Actualizaciones")
        assertTrue(
            texts(activity).containsAll(
                listOf("Actualizaciones", "1 actualización disponible", "Control Asistencia", "Nueva versión 2.1.0", "Pendiente", "2.1.0", "Detalles", "Actualizar"),
            ),
        )
        assertFalse("Inventario Planta" in texts(activity))
        // Back from the updates tab returns to the directory instead of finishing.
        activity.onBackPressed()
        assertTrue("Directorio de apps" in texts(activity))
    }

    @Test
    fun emptyFilterAndUpdatesSayWhatIsMissing() {
        val activity = launch()
        // With nothing installed, the Instaladas chip and the updates tab each show their own
        // empty-state pair.
        tap(activity, "Instaladas")
        assertTrue(texts(activity).containsAll(listOf("No hay aplicaciones instaladas", "Sin coincidencias")))
        tap(activity, "Actualizaciones")
        assertTrue(texts(activity).containsAll(listOf("Todo está actualizado", "Aplicaciones al día")))
    }

    @Test
    fun detailShowsTheAppAndClosesOnBack() {
        val activity = launch()
        tap(activity, "Inventario Planta")
        // The initials IP are filtered out, so the list holds only the detail's labels and values
        // in order.
        assertEquals(
            listOf(
                "‹", "Detalle de la aplicación", "Inventario Planta", "Versión 1.3.0", "Instalar",
                "Información", "Versión publicada", "1.3.0", "Estado", "Disponible 1.3.0", "Tamaño", "0.0 MB",
                "Descripción", "Registro de existencias y conteos cíclicos en bodega.",
                "Versión actual", "Versión", "1.3.0", "Novedades", "Conteos por ubicación y lectura de códigos más rápida.",
            ),
            texts(activity).filter { it != "IP" },
        )
        tap(activity, "‹")
        Host.idleFor(300)
        assertTrue("Directorio de apps" in texts(activity))
        tap(activity, "Rutas Reparto")
        // Back from a detail returns to the list with the activity alive, and only a second back
        // at the list finishes it.
        activity.onBackPressed()
        Host.idleFor(300)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Keeps only the four app names, in card order.
     */
    private fun cardNames(activity: MainActivity) =
        texts(activity).filter { it in listOf("Inventario Planta", "Nómina Segura", "Rutas Reparto", "Control Asistencia") }
}
