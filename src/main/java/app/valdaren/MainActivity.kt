/*
 * Runs the store's single activity: it shows a catalog screen with filters, an updates screen and
 * a detail screen, and drives installs and updates. Each screen change rebuilds the whole view
 * tree through showCatalog, and renderApps then fills the inner list according to currentScreen.
 * Catalog data comes first from the cached copy in SessionStore and then from ApiClient on a
 * single background thread. runAsync posts every result back to the main looper, so the fields
 * apps and catalogError are only written on the UI thread. Installs go through handleAction, then
 * an unlock dialog for locked apps, then a confirmation dialog, then startInstall, which downloads
 * the APK and passes it to ApkInstaller.
 */
package app.valdaren

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max

class MainActivity : Activity() {
    /**
     * Built before api in onCreate because ApiClient takes it. It also holds the cached raw
     * catalog and the pending-install records written in startInstall.
     */
    private lateinit var store: SessionStore
    private lateinit var api: ApiClient
    private lateinit var installer: ApkInstaller
    private lateinit var installedApps: InstalledApps
    private lateinit var notifier: UpdateNotifier
    /**
     * Points at the padded wrapper inside the current ScrollView. showCatalog replaces it on every
     * rebuild, so views added to an earlier root are discarded with the old tree.
     */
    private lateinit var root: LinearLayout
    /**
     * These four are nullable because showCatalog sets them to null on the Detail screen. Every
     * use goes through safe calls, so rendering on Detail skips them.
     */
    private var statusView: TextView? = null
    private var catalogList: LinearLayout? = null
    private var catalogPanel: LinearLayout? = null
    private var searchInput: EditText? = null
    /**
     * When not null, renderApps and renderUpdates show a retry card instead of the list. Only
     * loadCatalog sets or clears it; screen rebuilds carry it over.
     */
    private var catalogError: CatalogError? = null
    /**
     * A single worker, so every runAsync block runs one at a time in submission order. Icon
     * fetches queued behind a catalog fetch, a download or an unlock request wait for it to
     * finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pull-to-refresh gesture state, written only by the touch listener in configurePullRefresh.
     */
    private var pullStartY = 0f
    private var pullRefreshArmed = false
    /**
     * The last successfully parsed list, from cache or network. Screen changes reuse it without
     * fetching again.
     */
    private var apps: List<StoreApp> = emptyList()
    private var currentScreen = StoreScreen.Apps
    private var selectedApp: StoreApp? = null
    private var appFilter = AppFilter.All
    private var totalMetric: TextView? = null
    private var updatesMetric: TextView? = null
    /**
     * True while the detail slide-out animation runs, so a second back press or toolbar tap cannot
     * start another close.
     */
    private var closingDetail = false

    /**
     * The order matters: the collaborators and the notification channel must exist before
     * showCatalog, because showCatalog calls loadCatalog, which may already parse the cache and
     * post an update notification on this same call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SessionStore(this)
        api = ApiClient(store)
        installer = ApkInstaller(this)
        installedApps = InstalledApps(this)
        notifier = UpdateNotifier(this)
        notifier.ensureChannel()
        window.statusBarColor = Colors.background
        window.navigationBarColor = Colors.background
        // Asks for dark status bar icons, which suits the light background color set just above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        requestNotificationAccessIfNeeded()
        UpdateCheckWorker.schedule(this)
        registerBackHandler()
        showCatalog()
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones. Callbacks already posted to
     * the main handler are not removed.
     */
    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * This path handles back on older platforms. From Tiramisu on, registerBackHandler routes back
     * through the dispatcher. Both paths end in handleBackNavigation.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { handleBackNavigation() }

    private fun registerBackHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { handleBackNavigation() }
        }
    }

    /**
     * Back walks up one level. Detail animates out, Updates returns to Apps without a network
     * fetch, and only the Apps screen closes the activity.
     */
    private fun handleBackNavigation() {
        when (currentScreen) {
            StoreScreen.Detail -> closeDetail()
            StoreScreen.Updates -> { currentScreen = StoreScreen.Apps; rebuildCatalogShell() }
            StoreScreen.Apps -> finish()
        }
    }

    /**
     * Builds the full screen: a page column with an optional detail toolbar, a weighted ScrollView
     * holding a padded wrapper, and the bottom navigation except on Detail. On Detail the header,
     * the filter panel and the status line are left out, so only catalogList goes into the
     * wrapper.
     */
    private fun showCatalog(loadRemote: Boolean = true, animateDetailEnter: Boolean = false) {
        val page = vertical { setBackgroundColor(Colors.background) }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Colors.background)
            configurePullRefresh(this)
        }
        val wrapper = vertical { setPadding(dp(16), dp(18), dp(16), dp(24)) }

        if (currentScreen == StoreScreen.Detail) page.addView(detailToolbar())
        scroll.addView(wrapper)
        // Zero height with weight 1 makes the scroll view fill exactly the space between the
        // toolbar and the bottom navigation.
        page.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        if (currentScreen != StoreScreen.Detail) page.addView(bottomNavigation())
        // The base padding is zero, so the page is inset only by the system bars or cutout.
        applySafeArea(page, 0, 0, 0, 0)
        setContentView(page)

        if (animateDetailEnter && currentScreen == StoreScreen.Detail) {
            // The page starts one full screen height below its place and slides up over 260 ms.
            // This runs only when openDetail asks for it, not on rebuilds after back navigation.
            page.translationY = resources.displayMetrics.heightPixels.toFloat()
            page.animate().translationY(0f).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
        }

        root = wrapper
        if (currentScreen != StoreScreen.Detail) {
            root.addView(accountHeader())
            root.addView(spacer(20))
            statusView = label("Cargando catálogo...", 14, Colors.muted, false).apply {
                gravity = Gravity.START
            }
            // The chip selected states are fixed when the chips are created, which is why
            // setAppFilter rebuilds the whole shell rather than only the list.
            catalogPanel = vertical {
                addView(label("Directorio de apps", 22, Colors.ink, true))
                addView(spacer(14))
                addView(horizontal {
                    gravity = Gravity.CENTER_VERTICAL
                    val filterAll = filterChip("Todas", appFilter == AppFilter.All)
                    filterAll.setOnClickListener { setAppFilter(AppFilter.All) }
                    addView(filterAll)
                    addView(View(this@MainActivity),
                        LinearLayout.LayoutParams(dp(8), 1))
                    val filterInstalled = filterChip("Instaladas", appFilter == AppFilter.Installed)
                    filterInstalled.setOnClickListener { setAppFilter(AppFilter.Installed) }
                    addView(filterInstalled)
                    addView(View(this@MainActivity),
                        LinearLayout.LayoutParams(dp(8), 1))
                    val filterPending = filterChip("No instaladas", appFilter == AppFilter.NotInstalled)
                    filterPending.setOnClickListener { setAppFilter(AppFilter.NotInstalled) }
                    addView(filterPending)
                })
                // Hidden search field; the list is re-rendered whenever its text changes
                searchInput = EditText(this@MainActivity).apply {
                    visibility = View.GONE
                    addTextChangedListener(HiddenSearchWatcher(this@MainActivity))
                }
                addView(searchInput)
            }
            root.addView(catalogPanel)
            root.addView(spacer(16))
            root.addView(statusView)
            root.addView(spacer(16))
        } else {
            statusView = null
            catalogPanel = null
            searchInput = null
        }
        // This is the only container that renderApps clears and refills. Everything above it stays
        // until the next showCatalog.
        catalogList = vertical()
        root.addView(catalogList)
        // Screen changes pass loadRemote false, so they redraw from the apps already in memory
        // without touching the network.
        if (loadRemote) loadCatalog() else renderApps()
    }

    /**
     * A refresh fires only when the touch starts with the list at the top and ends at least dp(72)
     * lower, still at the top. For example, at density 3 a press at y 100 and a release at y 400
     * travel 300 px, which is more than 216 px, so it refreshes. Returning false for the other
     * events keeps normal scrolling working.
     */
    private fun configurePullRefresh(scroll: ScrollView) {
        scroll.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pullStartY = event.y
                    // Arming only at the top keeps an ordinary downward scroll in the middle of
                    // the list from counting as a pull.
                    pullRefreshArmed = scroll.scrollY == 0
                    false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    val shouldRefresh = pullRefreshArmed &&
                        scroll.scrollY == 0 &&
                        event.y - pullStartY > dp(72)
                    // Disarmed on every release or cancel, so each gesture must start again at the
                    // top to refresh.
                    pullRefreshArmed = false
                    if (shouldRefresh) {
                        // The listener consumes this touch, so performClick is called to report it
                        // as a click.
                        view.performClick()
                        loadCatalog()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
    }

    /**
     * Works in two phases. First it parses the cached raw catalog against the current installed
     * versions and shows the result at once, with the update notification. Then it fetches on the
     * executor. The status default is read when the call is made, so retry buttons use the status
     * view of the current screen.
     */
    private fun loadCatalog(status: TextView? = statusView) {
        // Captured before the cache step, so it reflects only the list from an earlier load, not
        // the list filled from the cache below.
        val displayedBeforeLoad = apps.isNotEmpty()
        val cached = store.cachedCatalog()
        if (cached != null) {
            // A corrupt or unparsable cache turns into an empty list, and the method falls through
            // to the loading state instead of throwing.
            val cachedApps = runCatching {
                api.parseApps(cached, installedApps.versions())
            }.getOrDefault(emptyList())
            if (cachedApps.isNotEmpty()) {
                apps = cachedApps
                catalogError = null
                renderApps()
                notifier.notifyUpdates(apps.count { hasUpdate(it) })
            }
        }
        // The loading text and the hidden filter panel apply only when nothing can be shown yet.
        // Nothing is redrawn until a callback runs.
        if (apps.isEmpty()) status?.text = "Cargando catálogo..."
        catalogError = null
        if (apps.isEmpty()) catalogPanel?.visibility = View.GONE
        runAsync({
            // Installed versions are read again on the worker at fetch time, so the network result
            // reflects installs made since the cache pass.
            val installedVersions = installedApps.versions()
            val catalog = api.fetchCatalog()
            // The raw catalog is cached before parsing. If parsing throws, the new cache is
            // still saved and the error branch runs.
            store.saveCachedCatalog(catalog)
            api.parseApps(catalog, installedVersions)
        }, {
            // A successful fetch replaces the list even when it is empty. catalogError stays null
            // from the reset above.
            apps = it
            renderApps()
            notifier.notifyUpdates(apps.count { app -> hasUpdate(app) })
        }, {
            // If a list was already on screen and the network fails,
            // silently keep the current list — do not replace with error.
            if (!displayedBeforeLoad && apps.isEmpty()) {
                catalogError = friendlyCatalogError(it)
            } else {
                catalogError = null // keep showing the current data
            }
            renderApps()
        })
    }

    /**
     * Clears catalogList and refills it for the current screen. On Apps it applies the chip
     * filter, then the text query, then picks the status line in priority order: error, empty
     * catalog, empty filter result, pending updates, then the count. For example, with 5 apps of
     * which 2 are installed and 1 has an update, the Installed filter shows 2 cards and the status
     * reads "1 actualización disponible".
     */
    internal fun renderApps() {
        // Returns silently when no list container has been built yet.
        val list = catalogList ?: return
        list.removeAllViews()
        val error = catalogError
        if (currentScreen == StoreScreen.Detail) {
            renderDetail(list, selectedApp)
            return
        }
        if (currentScreen == StoreScreen.Updates) {
            renderUpdates(list, error)
            return
        }
        // The query is trimmed, so a query of spaces alone applies no text filter.
        val query = searchInput?.text?.toString()?.trim().orEmpty()
        var filtered = when (appFilter) {
            AppFilter.All -> apps
            AppFilter.Installed -> apps.filter { it.installedVersionCode != null }
            AppFilter.NotInstalled -> apps.filter { it.installedVersionCode == null }
        }
        if (query.isNotBlank()) {
            filtered = filtered.filter {
                // A null description never matches; only the name and a non-null description are
                // searched, ignoring case.
                it.name.contains(query, ignoreCase = true) ||
                    it.description?.contains(query, ignoreCase = true) == true
            }
        }
        // The count comes from the whole catalog, not the filtered list, so the status still
        // reports updates that the current filter hides.
        val updateCount = apps.count { hasUpdate(it) }
        totalMetric?.text = apps.size.toString()
        updatesMetric?.text = updateCount.toString()
        statusView?.text = when {
            error != null -> "Catálogo no disponible"
            apps.isEmpty() -> "No hay aplicaciones disponibles"
            filtered.isEmpty() -> emptyFilterText()
            updateCount > 0 -> updateCountText(updateCount)
            else -> appCountText(filtered.size)
        }
        // The filter panel shows only when there is data and no error, so the chips never appear
        // above an error or empty-state card.
        catalogPanel?.visibility = if (error == null && apps.isNotEmpty()) View.VISIBLE else View.GONE
        if (error != null) {
            list.addView(stateCard(error.title, error.message, "Reintentar") { loadCatalog() })
            return
        }
        if (apps.isEmpty()) {
            list.addView(stateCard(
                "Sin aplicaciones disponibles",
                "Aún no hay herramientas listas para instalar. Cuando estén disponibles, aparecerán aquí automáticamente.",
                "Actualizar",
            ) { loadCatalog() })
            return
        }
        if (filtered.isEmpty()) {
            list.addView(stateCard(
                "Sin coincidencias",
                "Ajusta la búsqueda para ver aplicaciones disponibles en el catálogo.",
                null,
                null,
            ))
            return
        }
        // A spacer follows every card, including the last one.
        filtered.forEach {
            list.addView(appCard(it))
            list.addView(spacer(12))
        }
    }

    /**
     * The header is always drawn first, then the checks run in the same priority as the Apps
     * screen: error, empty catalog, no pending updates, and finally the summary card with one card
     * per app that has an update.
     */
    private fun renderUpdates(list: LinearLayout, error: CatalogError?) {
        catalogPanel?.visibility = View.GONE
        val updateApps = apps.filter { hasUpdate(it) }
        statusView?.text = when {
            error != null -> "Actualizaciones no disponibles"
            apps.isEmpty() -> "No hay aplicaciones disponibles"
            updateApps.isEmpty() -> "Todo está actualizado"
            else -> updateCountText(updateApps.size)
        }
        list.addView(screenHeader(
            "Actualizaciones",
            "Mantén tus aplicaciones al día con las versiones publicadas por el equipo.",
        ))
        list.addView(spacer(16))
        if (error != null) {
            list.addView(stateCard(error.title, error.message, "Reintentar") { loadCatalog() })
            return
        }
        if (apps.isEmpty()) {
            list.addView(stateCard(
                "Sin aplicaciones disponibles",
                "Cuando el catálogo tenga aplicaciones publicadas, las actualizaciones aparecerán aquí.",
                null,
                null,
            ))
            return
        }
        if (updateApps.isEmpty()) {
            list.addView(stateCard(
                "Aplicaciones al día",
                "No hay actualizaciones pendientes para este dispositivo.",
                null,
                null,
            ))
            return
        }
        list.addView(updateSummary(updateApps.size))
        list.addView(spacer(14))
        updateApps.forEach {
            list.addView(updateCard(it))
            list.addView(spacer(12))
        }
    }

    /**
     * With no selected app it switches back to Apps and calls renderApps again, which clears the
     * list once more before drawing the catalog.
     */
    private fun renderDetail(list: LinearLayout, app: StoreApp?) {
        catalogPanel?.visibility = View.GONE
        // On Detail, showCatalog has already set statusView and catalogPanel to null, so these
        // safe calls do nothing there.
        statusView?.text = ""
        if (app == null) {
            currentScreen = StoreScreen.Apps
            renderApps()
            return
        }
        list.addView(detailHero(app))
        list.addView(spacer(14))
        list.addView(detailInfo(app))
        // The description panel is added only when the description is not blank, so an app without
        // one goes straight from the info card to the version panel.
        if (!app.description.isNullOrBlank()) {
            list.addView(spacer(14))
            list.addView(descriptionPanel(app.description))
        }
        list.addView(spacer(14))
        list.addView(versionPanel(app))
    }

    private fun accountHeader() = horizontal {
        gravity = Gravity.CENTER_VERTICAL
        addView(label("PI Store", 18, Colors.ink, true).apply {
            gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        addView(avatarMark())
    }

    /**
     * The back arrow calls closeDetail, the same as the system back action on this screen.
     */
    private fun detailToolbar() = horizontal {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(6), dp(16), dp(8))
        background = roundRect(Colors.background, 0, null)
        val back = topIcon("‹")
        back.setOnClickListener { closeDetail() }
        addView(back)
        addView(label("Detalle de la aplicación", 20, Colors.ink, true).apply {
            gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, dp(50), 1f))
    }

    /**
     * Picking the chip that is already selected does nothing. Otherwise the shell is rebuilt so
     * the chip highlights match the new filter.
     */
    private fun setAppFilter(filter: AppFilter) {
        if (appFilter == filter) return
        appFilter = filter
        rebuildCatalogShell()
    }

    /**
     * Tapping anywhere on the row opens the detail screen. The button picks from three cases: an
     * installed app with no update gets "Abrir", an installed app with an update gets
     * "Actualizar", and everything else, including an app not installed, gets "Instalar" through
     * handleAction.
     */
    private fun appCard(app: StoreApp) = surfaceRow {
        setOnClickListener { openDetail(app) }
        // The small warning dot appears before the icon only for apps that hasUpdate reports.
        if (hasUpdate(app)) {
            addView(View(this@MainActivity).apply {
                background = roundRect(Colors.warning, dp(99), null)
            }, LinearLayout.LayoutParams(dp(8), dp(8)).apply { rightMargin = dp(8) })
        }
        addView(appIcon(app))
        addView(vertical {
            setPadding(dp(14), 0, dp(10), 0)
            addView(horizontal {
                gravity = Gravity.CENTER_VERTICAL
                addView(label(app.name, 16, Colors.ink, true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The "Privada" badge shows only for a locked app that is not yet installed, the
                // same condition handleAction uses to ask for the key.
                if (app.locked && app.installedVersionCode == null) {
                    addView(label("Privada", 11, Colors.warning, true).apply {
                        gravity = Gravity.CENTER
                        background = roundRect(Colors.warningSoft, dp(99), null)
                        setPadding(dp(8), dp(4), dp(8), dp(4))
                    })
                }
            })
            addView(spacer(3))
            addView(label(appCategory(app), 12, Colors.secondary, false))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (!hasUpdate(app) && app.installedVersionCode != null) {
            addView(compactSecondaryButton("Abrir").apply {
                setOnClickListener { openInstalledApp(app) }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38))
            })
        } else {
            addView(if (hasUpdate(app) && app.installedVersionCode != null) {
                compactSecondaryButton("Actualizar").apply {
                    setOnClickListener { handleAction(app, this) }
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38))
                }
            } else {
                compactPrimaryButton("Instalar").apply {
                    setOnClickListener { handleAction(app, this) }
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38))
                }
            })
        }
    }

    private fun screenHeader(title: String, subtitle: String) = vertical {
        addView(label(title, 22, Colors.ink, true))
        addView(spacer(7))
        addView(label(subtitle, 14, Colors.text, false))
    }

    /**
     * The zero padding lets the 5 dp warning strip sit flush against the card edge, and its
     * MATCH_PARENT height stretches it to the height of the content beside it.
     */
    private fun updateCard(app: StoreApp) = card {
        setPadding(0, 0, 0, 0)
        val release = app.latestRelease
        addView(horizontal {
            addView(View(this@MainActivity).apply {
                background = roundRect(Colors.warning, dp(8), null)
            }, LinearLayout.LayoutParams(dp(5), LinearLayout.LayoutParams.MATCH_PARENT))
            addView(vertical {
                setPadding(dp(16), dp(16), dp(16), dp(16))
                addView(horizontal {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(appIcon(app))
                    addView(vertical {
                        setPadding(dp(14), 0, dp(8), 0)
                        addView(label(app.name, 17, Colors.ink, true))
                        addView(spacer(4))
                        addView(label(updateSubtitle(app), 13, Colors.text, false))
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(pill("Pendiente", Colors.warning, Colors.warningSoft))
                })
                addView(spacer(14))
                addView(updateVersionPanel(app))
                // The !! operators cannot throw here, because a changelog that is not null or
                // blank implies both release and changelog are non-null.
                if (!release?.changelog.isNullOrBlank()) {
                    addView(spacer(14))
                    addView(changelogBox(release!!.changelog!!))
                }
                addView(spacer(14))
                addView(horizontal {
                    addView(compactSecondaryButton("Detalles").apply {
                        setOnClickListener { openDetail(app) }
                        layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f)
                    })
                    addView(View(this@MainActivity), LinearLayout.LayoutParams(dp(10), 1))
                    addView(compactPrimaryButton("Actualizar").apply {
                        setOnClickListener { handleAction(app, this) }
                        layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f)
                    })
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    private fun updateSummary(count: Int) = card {
        addView(horizontal {
            gravity = Gravity.CENTER_VERTICAL
            addView(brandMark(50))
            addView(vertical {
                setPadding(dp(14), 0, 0, 0)
                addView(label(updateCountText(count), 20, Colors.ink, true))
                addView(spacer(6))
                addView(label("Revisa cada actualización y confirma cuando quieras continuar.", 14, Colors.text, false))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    private fun updateVersionPanel(app: StoreApp) = vertical {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = roundRect(Colors.infoSoft, dp(8), null)
        val release = app.latestRelease
        addView(label("Versión disponible", 12, Colors.secondary, true))
        addView(spacer(5))
        addView(label(release?.versionName ?: "No disponible", 18, Colors.primary, true))
        addView(spacer(5))
        addView(label("Lista para instalar cuando confirmes la actualización.", 13, Colors.text, false))
    }

    /**
     * The main action button is disabled when there is no published release. In that case
     * actionText also reads "No disponible".
     */
    private fun detailHero(app: StoreApp) = card {
        addView(horizontal {
            gravity = Gravity.CENTER_VERTICAL
            addView(appIconLarge(app))
            addView(vertical {
                setPadding(dp(16), 0, 0, 0)
                addView(label(app.name, 24, Colors.ink, true))
                addView(spacer(6))
                addView(horizontal {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(pill(appCategory(app), Colors.primary, Colors.infoSoft))
                    if (app.locked && app.installedVersionCode == null) {
                        addView(View(this@MainActivity), LinearLayout.LayoutParams(dp(8), 1))
                        addView(pill("Privada", Colors.warning, Colors.warningSoft))
                    }
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        addView(spacer(18))
        addView(primaryButton(actionText(app)).apply {
            isEnabled = app.latestRelease != null
            setOnClickListener { handleAction(app, this) }
        })
    }

    private fun detailInfo(app: StoreApp) = card {
        addView(sectionTitle("Información"))
        addView(spacer(12))
        val release = app.latestRelease
        addView(infoTile("Versión publicada", release?.versionName ?: "Sin publicar"))
        addView(spacer(10))
        addView(infoTile("Estado", versionText(app)))
        addView(spacer(10))
        addView(infoTile("Tamaño", formatBytes(release?.sizeBytes)))
    }

    private fun descriptionPanel(description: String) = card {
        addView(sectionTitle("Descripción"))
        addView(spacer(12))
        addView(label(description, 15, Colors.text, false))
    }

    private fun versionPanel(app: StoreApp) = card {
        addView(sectionTitle("Versión actual"))
        addView(spacer(12))
        val release = app.latestRelease
        addView(infoTile("Versión", release?.versionName ?: "No disponible"))
        if (!release?.changelog.isNullOrBlank()) {
            addView(spacer(12))
            addView(changelogBox(release!!.changelog!!))
        } else {
            addView(spacer(12))
            addView(label("No hay notas publicadas para esta versión.", 14, Colors.muted, false))
        }
    }

    private fun sectionTitle(text: String) = label(text, 16, Colors.ink, true)

    private fun infoTile(title: String, value: String) = vertical {
        setPadding(dp(12), dp(11), dp(12), dp(11))
        background = roundRect(Colors.surfaceLow, dp(8), Colors.line)
        addView(label(title, 12, Colors.muted, true))
        addView(spacer(6))
        addView(label(value, 15, Colors.ink, true))
    }

    private fun changelogBox(text: String) = vertical {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = roundRect(Colors.surfaceLow, dp(8), Colors.line)
        addView(label("Novedades", 13, Colors.ink, true))
        addView(spacer(6))
        addView(label(text, 13, Colors.text, false))
    }

    /**
     * The action button is added only when both a label and a callback are given. The empty-result
     * cards pass two nulls and show no button.
     */
    private fun stateCard(title: String, message: String, action: String?, onAction: (() -> Unit)?) = card {
        addView(accentStrip())
        addView(spacer(18))
        // The cast expects brandMark to give its view LinearLayout.LayoutParams. Any other kind of
        // params would throw here.
        addView(brandMark(54).apply {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        })
        addView(spacer(16))
        addView(label(title, 21, Colors.ink, true).apply { gravity = Gravity.CENTER })
        addView(spacer(8))
        addView(label(message, 14, Colors.text, false).apply { gravity = Gravity.CENTER })
        if (action != null && onAction != null) {
            addView(spacer(16))
            addView(primaryButton(action).apply { setOnClickListener { onAction() } })
        }
    }

    /**
     * Maps a fetch failure to a Spanish title and message. StoreApiException carries its own text;
     * unknown host, timeout and refused connection each get a fixed message, and any other
     * exception falls back to a generic one.
     */
    private fun friendlyCatalogError(error: Exception): CatalogError {
        if (error is StoreApiException) return CatalogError(error.title, error.message)
        if (error is UnknownHostException) {
            return CatalogError("Red corporativa no disponible", "Conéctate a la red corporativa e intenta nuevamente.")
        }
        if (error is SocketTimeoutException) {
            return CatalogError("Tiempo de espera agotado", "El servicio está tardando más de lo esperado. Intenta nuevamente en unos segundos.")
        }
        if (error is ConnectException) {
            return CatalogError("Servicio no disponible", "No pudimos cargar el catálogo en este momento. Intenta nuevamente en unos segundos.")
        }
        return CatalogError("Catálogo no disponible", "No pudimos cargar el catálogo en este momento. Intenta nuevamente.")
    }

    /**
     * Each side's padding is the given base in dp plus the larger of the system bar and cutout
     * insets. For example, a top status bar of 24 px and a top cutout of 32 px give 32 px. The
     * insets are returned unconsumed, and requestApplyInsets triggers the first pass.
     */
    private fun applySafeArea(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(
                dp(left) + max(systemBars.left, cutout.left),
                dp(top) + max(systemBars.top, cutout.top),
                dp(right) + max(systemBars.right, cutout.right),
                dp(bottom) + max(systemBars.bottom, cutout.bottom),
            )
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Only locked apps that are not installed need the key. A locked app that is already installed
     * goes straight to confirmation for its update.
     */
    private fun handleAction(app: StoreApp, button: TextView) {
        if (app.locked && app.installedVersionCode == null) {
            showPrivateUnlockDialog(app, button)
            return
        }
        showInstallConfirmation(app, button)
    }

    private fun openInstalledApp(app: StoreApp) {
        if (!installer.openApp(app.packageName)) {
            toast("No fue posible abrir la aplicación")
        }
    }

    /**
     * The blank check runs locally before any request. While validating, the accept button is
     * disabled so it cannot send a second request. Any exception from unlockPrivateApp, including
     * a network error, re-enables the button and shows "Clave no válida.".
     */
    private fun showPrivateUnlockDialog(app: StoreApp, button: TextView) {
        val dialog = AlertDialog.Builder(this).create()
        val keyInput = EditText(this).apply {
            hint = "Clave de acceso"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine(true)
            textSize = 16f
            setTextColor(Colors.ink)
            setHintTextColor(Colors.muted)
            setPadding(dp(14), 0, dp(14), 0)
            background = roundRect(Colors.surfaceLow, dp(8), Colors.line)
        }
        val errorText = label("", 13, Colors.warning, false)
        dialog.setView(vertical {
            setPadding(dp(22), dp(22), dp(22), dp(18))
            background = roundRect(Colors.surface, dp(8), null)
            addView(label("App privada", 22, Colors.ink, true))
            addView(spacer(8))
            addView(label("Ingresa la clave autorizada para instalar ${app.name}.", 15, Colors.text, false))
            addView(spacer(16))
            addView(keyInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)))
            addView(spacer(8))
            addView(errorText)
            addView(spacer(14))
            addView(horizontal {
                addView(compactSecondaryButton("Cancelar").apply {
                    setOnClickListener { dialog.dismiss() }
                    layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
                })
                addView(View(this@MainActivity), LinearLayout.LayoutParams(dp(12), 1))
                val accept = compactPrimaryButton("Aceptar").apply {
                    setOnClickListener {
                        val password = keyInput.text?.toString()?.trim().orEmpty()
                        if (password.isBlank()) {
                            errorText.text = "Ingresa la clave para continuar."
                            return@setOnClickListener
                        }
                        isEnabled = false
                        text = "Validando..."
                        runAsync({ api.unlockPrivateApp(app, password) }, {
                            // A dialog that the user closed during the check stays closed.
                            if (dialog.isShowing) {
                                dialog.dismiss()
                                showInstallConfirmation(app, button)
                            }
                        }, {
                            isEnabled = true
                            text = "Aceptar"
                            errorText.text = "Clave no válida."
                        })
                    }
                    layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
                }
                addView(accept)
            })
        })
        // The transparent window background lets the dialog's own rounded surface show its
        // corners.
        dialog.setOnShowListener { dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        dialog.show()
    }

    /**
     * Three guards run before any download: no release, an installed app already at the published
     * version, and a missing install permission. In the last case the settings screen opens and
     * nothing downloads, so the user has to tap again after granting it.
     */
    private fun startInstall(app: StoreApp, button: TextView) {
        val release = app.latestRelease ?: return
        if (!hasUpdate(app) && app.installedVersionCode != null) {
            toast("Ya tienes la versión publicada")
            return
        }
        if (!installer.canInstallPackages()) {
            installer.openInstallPermission()
            return
        }
        button.isEnabled = false
        button.text = "Preparando..."
        // The file is named by package and version code. For example, package com.example at
        // version code 12 goes to filesDir/apks/com.example-12.apk.
        val output = File(filesDir, "apks/${app.packageName}-${release.versionCode}.apk")
        runAsync({
            api.sendEvent(app, release, "download")
            // Progress callbacks come from the worker thread, so each label change is posted to
            // the main handler.
            api.downloadApk(release, output) { progress ->
                main.post { button.text = "Descargando $progress%" }
            }
            // The pending record is saved only after the download succeeds and before the
            // installer opens. It is marked "install" when no version is installed and "update"
            // otherwise.
            store.savePendingInstall(app, release, if (app.installedVersionCode == null) "install" else "update")
            output
        }, {
            button.isEnabled = true
            button.text = "Abrir instalador"
            installer.install(it)
        }, {
            button.isEnabled = true
            // On failure the button gets back the label that matches the app's state instead of a
            // fixed text.
            button.text = actionText(app)
            toast("No fue posible iniciar la instalación")
        })
    }

    /**
     * The title says update only for an installed app with a newer release. Accept dismisses the
     * dialog before startInstall, so that button's progress labels show on the screen behind it.
     */
    private fun showInstallConfirmation(app: StoreApp, button: TextView) {
        val release = app.latestRelease ?: return
        val isUpdate = hasUpdate(app) && app.installedVersionCode != null
        val title = if (isUpdate) "Actualizar ${app.name}" else "Instalar ${app.name}"
        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(vertical {
            setPadding(dp(22), dp(22), dp(22), dp(18))
            background = roundRect(Colors.surface, dp(8), null)
            addView(horizontal {
                gravity = Gravity.CENTER_VERTICAL
                addView(appIconLarge(app))
                addView(vertical {
                    setPadding(dp(16), 0, 0, 0)
                    addView(label(title, 21, Colors.ink, true))
                    addView(spacer(7))
                    addView(pill("Versión ${release.versionName}", Colors.primary, Colors.infoSoft))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(spacer(18))
            addView(label(
                "PI Store abrirá el instalador de Android para completar el proceso de forma segura.",
                15,
                Colors.text,
                false,
            ))
            addView(spacer(20))
            addView(horizontal {
                addView(compactSecondaryButton("Cancelar").apply {
                    setOnClickListener { dialog.dismiss() }
                    layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
                })
                addView(View(this@MainActivity), LinearLayout.LayoutParams(dp(12), 1))
                addView(compactPrimaryButton("Aceptar").apply {
                    setOnClickListener {
                        dialog.dismiss()
                        startInstall(app, button)
                    }
                    layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f)
                })
            })
        })
        dialog.setOnShowListener { dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        dialog.show()
    }

    /**
     * For example, with installed code 3 and release code 5 it reads "Nueva versión". An installed
     * code of 5 or higher reads "Instalada y actualizada".
     */
    private fun versionText(app: StoreApp): String {
        val release = app.latestRelease ?: return "Sin versión publicada"
        val installed = app.installedVersionCode ?: return "Disponible ${release.versionName}"
        return when {
            release.versionCode > installed -> "Nueva versión ${release.versionName}"
            else -> "Instalada y actualizada"
        }
    }

    private fun appSubtitle(app: StoreApp): String {
        val release = app.latestRelease ?: return "Pendiente de publicación"
        return "Versión ${release.versionName}"
    }

    private fun appCategory(app: StoreApp): String {
        val installed = app.installedVersionCode != null
        val release = app.latestRelease ?: return "Pendiente"
        return when {
            hasUpdate(app) && installed -> "Actualización disponible"
            installed -> "Versión ${release.versionName}"
            else -> "Versión ${release.versionName}"
        }
    }

    /**
     * Picks the singular form for exactly one, and the plural for every other count, zero
     * included.
     */
    private fun appCountText(count: Int) =
        if (count == 1) "1 aplicación disponible" else "$count aplicaciones disponibles"

    private fun emptyFilterText() = when (appFilter) {
        AppFilter.All -> "Sin resultados para esa búsqueda"
        AppFilter.Installed -> "No hay aplicaciones instaladas"
        AppFilter.NotInstalled -> "No hay aplicaciones pendientes por instalar"
    }

    private fun updateCountText(count: Int) =
        if (count == 1) "1 actualización disponible" else "$count actualizaciones disponibles"

    /**
     * The order matters: a missing release wins over everything, then not installed, then update,
     * so an uninstalled app with a release always reads "Instalar".
     */
    private fun actionText(app: StoreApp) = when {
        app.latestRelease == null -> "No disponible"
        app.installedVersionCode == null -> "Instalar"
        hasUpdate(app) -> "Actualizar"
        else -> "Instalada"
    }

    private fun statusColor(app: StoreApp) = when {
        app.latestRelease == null -> Colors.muted
        hasUpdate(app) -> Colors.warning
        else -> Colors.success
    }

    private fun statusBackground(app: StoreApp) = when {
        app.latestRelease == null -> Colors.surfaceLow
        hasUpdate(app) -> Colors.warningSoft
        else -> Colors.successSoft
    }

    /**
     * With no icon URL it returns the fallback box. Otherwise it returns an empty ImageView at
     * once and fills it later from the shared executor; a null bitmap or a failed fetch leaves it
     * empty.
     */
    private fun appIcon(app: StoreApp): View {
        val fallback = iconBox(app.name)
        val iconUrl = app.iconUrl
        if (iconUrl.isNullOrBlank()) return fallback
        val image = ImageView(this).apply {
            background = roundRect(Colors.surfaceLow, dp(4), Colors.line)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setPadding(dp(4), dp(4), dp(4), dp(4))
            layoutParams = LinearLayout.LayoutParams(dp(50), dp(50))
        }
        runAsync({ api.fetchIcon(iconUrl) }, { bitmap ->
            if (bitmap != null) image.setImageBitmap(bitmap)
        }, {
            // Icon load failures are ignored; the empty image view stays.
        })
        return image
    }

    /**
     * The new params replace the 50 dp size set in appIcon, for both the image and the fallback
     * box.
     */
    private fun appIconLarge(app: StoreApp): View {
        val view = appIcon(app)
        view.layoutParams = LinearLayout.LayoutParams(dp(76), dp(76))
        return view
    }

    private fun updateSubtitle(app: StoreApp): String {
        val release = app.latestRelease ?: return "Sin versión publicada"
        return "Nueva versión ${release.versionName}"
    }

    /**
     * Divides by 1024 twice. For example, 5,242,880 bytes gives "5.0 MB". Locale.US forces a dot
     * as the decimal separator, and null, zero or negative sizes read "No disponible".
     */
    private fun formatBytes(bytes: Long?): String {
        if (bytes == null || bytes <= 0) return "No disponible"
        return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    }

    /**
     * Saves the list and the error before rebuilding, puts them back afterwards and renders again,
     * so a screen change shows the same data without a network fetch.
     */
    private fun rebuildCatalogShell() {
        val currentApps = apps
        val currentError = catalogError
        showCatalog(loadRemote = false, animateDetailEnter = false)
        apps = currentApps
        catalogError = currentError
        renderApps()
    }

    /**
     * Resets closingDetail in case an earlier close was cut short, then rebuilds with the slide-in
     * animation while keeping the current list and error.
     */
    private fun openDetail(app: StoreApp) {
        selectedApp = app
        currentScreen = StoreScreen.Detail
        closingDetail = false
        val currentApps = apps
        val currentError = catalogError
        showCatalog(loadRemote = false, animateDetailEnter = true)
        apps = currentApps
        catalogError = currentError
        renderApps()
    }

    /**
     * Slides the root set by setContentView down by one screen height over 220 ms. The screen
     * state is reset, and the Apps shell rebuilt, only when the animation ends.
     */
    private fun closeDetail() {
        if (currentScreen != StoreScreen.Detail || closingDetail) return
        closingDetail = true
        val content = window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            .getChildAt(0)
        content.animate()
            .translationY(resources.displayMetrics.heightPixels.toFloat())
            .setDuration(220)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                selectedApp = null
                currentScreen = StoreScreen.Apps
                closingDetail = false
                rebuildCatalogShell()
            }
            .start()
    }

    /**
     * Either tab clears the selected app and rebuilds the shell, even when that tab is already
     * showing.
     */
    private fun bottomNavigation() = horizontal {
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(6), dp(10), dp(6))
        background = roundRect(Colors.surface, 0, Colors.line)
        val appsItem = bottomNavItem("Aplicaciones", "▦", currentScreen == StoreScreen.Apps).apply {
            setOnClickListener {
                selectedApp = null
                currentScreen = StoreScreen.Apps
                rebuildCatalogShell()
            }
        }
        addView(appsItem, LinearLayout.LayoutParams(0, dp(56), 1f))
        val updatesItem = bottomNavItem("Actualizaciones", "⇩", currentScreen == StoreScreen.Updates).apply {
            setOnClickListener {
                selectedApp = null
                currentScreen = StoreScreen.Updates
                rebuildCatalogShell()
            }
        }
        addView(updatesItem, LinearLayout.LayoutParams(0, dp(56), 1f))
    }

    /**
     * The block runs on the single executor thread, and the outcome is posted to the main looper
     * as either onSuccess or onError. Only Exception is caught, so an Error thrown in the block
     * reaches neither callback.
     */
    private fun <T> runAsync(block: () -> T, onSuccess: (T) -> Unit, onError: (Exception) -> Unit) {
        executor.execute {
            try {
                val result = block()
                main.post { onSuccess(result) }
            } catch (error: Exception) {
                main.post { onError(error) }
            }
        }
    }
}
