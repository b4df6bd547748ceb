/*
 * Composes the map home screen: one osmdroid map view kept for the life of the composition, with
 * water markers, labels, a drawing line and a location overlay, plus full-screen views (dashboard,
 * catalog, shared water page, about, statistics, journal) that replace the map when their flag is
 * set. State lives in remembered or saved MutableState holders, and many are handed to helpers as
 * holders rather than values, so the helpers and this function read and write the same state.
 * Catalog waters load into waterTypes, a helper turns them into mapWaters, and search plus filters
 * narrow those into visibleWaters, which drive the markers and lists. Filters, viewport and
 * selection persist in a SharedPreferences file chosen per connection and account. Map overlays
 * and listeners are added in effects whose onDispose removes them, and each full-screen branch
 * returns early, so everything declared after that branch is only in composition while it is
 * closed.
 */
package si.fenvania.app

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.tasks.CancellationTokenSource
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The first item of selectWaterRequest becomes pendingWaterId whenever a new request arrives.
 * supabaseApi defaults to api cast to SupabaseApi and is null when that cast fails; the catch
 * notice, the shared water page and the location proposal need it. A non-empty accessToken routes
 * logout through the exit dialog, and an empty one logs out at once.
 */
@Composable
fun MapHome(
    api: Api,
    context: Context,
    token: String,
    runtime: RuntimeSettings = RuntimeSettings(),
    onBack: (() -> Unit)? = null,
    supabaseApi: SupabaseApi? = api as? SupabaseApi,
    accessToken: String = "",
    onOpenCatalog: (() -> Unit)? = null,
    selectWaterRequest: Pair<String, Long>? = null,
    userEmail: String = "",
    onOpenAccount: (() -> Unit)? = null,
    // Given for an admin, whose location proposals confirm at once.
    onAdmin: (() -> Unit)? = null,
    logout: () -> Unit,
) {
    // Scope tied to this composition; it moves network callbacks onto the UI thread and runs the
    // refresh and location proposal jobs.
    val scope = rememberCoroutineScope()
    val searchHistory = rememberSearchHistory134(context)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    LocalDensity.current.fontScale
    // Saved across configuration changes; starts as "name" and is passed both to sortWaters134 and
    // to the catalog's sort.
    val sortModeState = rememberSaveable { mutableStateOf("name") }
    var sortMode by sortModeState
    // Stays null until the first location fix is posted from the location overlay; sorting and the
    // catalog's distance reference read it.
    val userLocationState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var userLocation by userLocationState
    // The "connection" file is only read here, for the address and account that name the per-user
    // map preferences.
    val prefs = remember { context.getSharedPreferences("connection", Context.MODE_PRIVATE) }
    val mapPrefs = remember {
        // The file name is "water-points-" plus the hash of "address|account". Missing keys read
        // as "", so with neither stored the hash is taken of "|". The remember has no key, so the
        // file chosen on first composition stays in use while MapHome is composed.
        context.getSharedPreferences(
            "water-points-" + (prefs.getString("address", "") + "|" + prefs.getString("account", "")).hashCode(),
            Context.MODE_PRIVATE,
        )
    }
    val showAboutState = remember { mutableStateOf(false) }
    var showAbout by showAboutState
    // The map attribution dialog, opened from the map's "©" button.
    val attributionOpenState = remember { mutableStateOf(false) }
    var attributionOpen by attributionOpenState

    // Only regimes that still exist are restored from the saved filter.
    val regimeFilterState = rememberSaveable {
        // The effect below writes the result straight back. A stored regime missing from
        // FishingCategories13 therefore becomes "" in the file as well, on the effect's first run.
        mutableStateOf(mapPrefs.getString("filter-regime", "")?.takeIf { value -> value in FishingCategories13 } ?: "")
    }
    var regimeFilter by regimeFilterState
    // LaunchedEffect also runs on first composition, so the current value is written once even
    // when nothing changed.
    LaunchedEffect(regimeFilter) {
        mapPrefs.edit().putString("filter-regime", regimeFilter).apply()
    }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    val waterTypesState = remember { mutableStateOf(emptyList<Pair<MapWater, String>>()) }
    var waterTypes by waterTypesState
    var waterTypesLoading by remember { mutableStateOf(false) }
    var waterTypesFailed by remember { mutableStateOf(false) }
    var waterTypesReload by remember { mutableIntStateOf(0) }
    // Keyed on a counter: it loads once at start and again each time waterTypesReload changes. On
    // failure waterTypes keeps its previous list and only waterTypesFailed is set.
    LaunchedEffect(waterTypesReload) {
        waterTypesLoading = true
        waterTypesFailed = false
        try {
            // A new list here re-keys the filtering, deduplication, restore, notification and
            // water-link effects that watch waterTypes.
            waterTypes = Catalog1224.snapshot(context).waters
        } catch (e: Exception) {
            waterTypesFailed = true
        } finally {
            waterTypesLoading = false
        }
    }
    val listScroll = rememberScrollState()
    val journalOpenDelegate = rememberSaveable { mutableStateOf(false) }
    var journalOpen by journalOpenDelegate
    val openedWaterState = remember { mutableStateOf<MapWater?>(null) }
    var openedWater by openedWaterState
    var catchNoticeId by rememberSaveable { mutableStateOf<Int?>(null) }
    val pendingWaterIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingWaterId by pendingWaterIdState
    // The lake the own journal opens on; the bar clears it.
    val activeLakeState = remember { mutableStateOf<Lake?>(null) }
    var activeLake by activeLakeState
    // The journal shows the own journal when set, otherwise the public journal.
    val personalJournalState = rememberSaveable { mutableStateOf(true) }
    var personalJournal by personalJournalState
    val mapWatersState = remember { mutableStateOf(emptyList<MapWater>()) }
    var mapWaters by mapWatersState
    // Rebuilds mapWaters whenever the catalog, the flowing-water setting, the coordinate set or
    // the regime filter changes. The helper gets the holders and writes mapWatersState itself.
    LaunchedEffect(waterTypes, runtime.show_flowing_waters, runtime.coordinate_set, regimeFilter) {
        mapHomeFilterWaters(waterTypesState, runtime, regimeFilterState, mapWatersState)
    }
    // Keyed on size rather than on the list, so writing the deduplicated list does not loop. The
    // second run finds no duplicates, the size stays the same, and it stops. The shared confirmed
    // locations then replace the catalog coordinates, which keeps the size as well.
    LaunchedEffect(waterTypes.size, supabaseApi) {
        if (supabaseApi != null && waterTypes.isNotEmpty()) {
            // distinctBy keeps the first entry of each id; for ids [a, b, a] the size drops from 3
            // to 2, which relaunches this effect once more with nothing left to remove.
            waterTypes = waterTypes.distinctBy { it.first.id }
            // loadCatalogUrls receives the holder and replaces waterTypes in place; the size-based
            // key keeps that write from relaunching this effect.
            loadCatalogUrls(supabaseApi, token, waterTypesState)
        }
    }
    val selectedWaterState = remember { mutableStateOf<MapWater?>(null) }
    var selectedWater by selectedWaterState
    val selectionRestoredState = remember { mutableStateOf(false) }
    // Runs on each new catalog list, so a selection saved before the catalog loaded can still be
    // matched once the list arrives.
    LaunchedEffect(waterTypes) {
        restoreSelection(mapPrefs, runtime, selectionRestoredState, waterTypesState, selectedWaterState)
    }
    // Saving waits for the restore (the selection and, for "Zadnja voda", the last water).
    persistSelection(mapPrefs, selectionRestoredState, selectedWaterState)
    val sheetCollapsedState = rememberSaveable { mutableStateOf(false) }
    var sheetCollapsed by sheetCollapsedState
    val waterExpandedState = rememberSaveable { mutableStateOf(false) }
    val fullscreenState = rememberSaveable { mutableStateOf(false) }
    var fullscreen by fullscreenState
    val showFiltersState = rememberSaveable { mutableStateOf(false) }
    var showFilters by showFiltersState
    val typeFilterState = rememberSaveable { mutableStateOf(mapPrefs.getString("filter-type", "") ?: "") }
    var typeFilter by typeFilterState
    val managerFilterState = rememberSaveable { mutableStateOf(mapPrefs.getString("filter-manager", "") ?: "") }
    var managerFilter by managerFilterState
    // Only 5, 10, 25 and 50 km are accepted from storage; any other stored value, for example 20,
    // falls back to 10.
    val radiusKmState = rememberSaveable {
        mutableIntStateOf(mapPrefs.getInt("radius", 10).takeIf { value -> value in listOf(5, 10, 25, 50) } ?: 10)
    }
    var radiusKm by radiusKmState
    // Null turns the radius filter off in visibleWaters; it is set through the filters panel's
    // holder.
    val radiusCenterState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var radiusCenter by radiusCenterState
    val catchFilterState = rememberSaveable { mutableStateOf(mapPrefs.getString("catch-filter", "") ?: "") }
    var catchFilter by catchFilterState
    val recentEnabledState = rememberSaveable { mutableStateOf(mapPrefs.getBoolean("recent-enabled", false)) }
    var recentEnabled by recentEnabledState
    val catchesState = remember { mutableStateOf(emptyList<CatchItem>()) }
    var catches by catchesState
    val lakesState = remember { mutableStateOf(emptyList<Lake>()) }
    var lakes by lakesState
    // Own lakes and catches loaded, when, and whether the last refresh failed.
    val ownLoadedState = remember { mutableStateOf(false) }
    val refreshedAtState = remember { mutableStateOf<Long?>(null) }
    val refreshFailedState = remember { mutableStateOf(false) }
    val drawingState = rememberSaveable { mutableStateOf(false) }
    var drawing by drawingState
    val drawnPointsState = remember { mutableStateOf(emptyList<GeoPoint>()) }
    var drawnPoints by drawnPointsState
    // Mirrors the map's zoom through the zoom listener below. It keys the marker effect, so icons
    // and labels are rebuilt when the zoom changes. It starts from the same stored value the map
    // is created with.
    var mapZoom by remember { mutableDoubleStateOf(mapPrefs.getFloat("view-zoom", 8.5f).toDouble()) }
    val tileMessageState = remember { mutableStateOf<String?>(null) }
    var tileMessage by tileMessageState
    // Starts true until the connectivity effect makes its first check.
    val onlineState = remember { mutableStateOf(true) }
    var online by onlineState
    var offlineSaving by remember { mutableStateOf(false) }
    var offlineSummary by remember { mutableStateOf<String?>(null) }
    var showWaterList by rememberSaveable { mutableStateOf(false) }
    val sheetScroll = rememberScrollState()
    // Scrolls the sheet back to the top whenever the list is toggled or the selection changes,
    // including to null.
    LaunchedEffect(showWaterList, selectedWater?.id) {
        sheetScroll.scrollTo(0)
    }
    // Only a new non-null selection closes the list and expands the panel; clearing the selection
    // leaves both flags as they are.
    LaunchedEffect(selectedWater?.id) {
        if (selectedWater != null) {
            showWaterList = false
            sheetCollapsed = false
            sheetScroll.scrollTo(0)
        }
    }
    // The selected point's weather, shown in the water panel.
    val pointWeatherState = remember { mutableStateOf<ContextData?>(null) }
    val pointWeatherLoadingState = remember { mutableStateOf(false) }
    val weatherMessageState = remember { mutableStateOf("") }
    // Remembered for the whole composition and cleared on the lifecycle's ON_DESTROY.
    val weatherCache = remember { ExpiringCache<String, ContextData>(32, 300_000L) }
    // Keyed on the coordinates rather than the id, so moving the selected water's point fetches
    // its weather again. LoadPointWeather builds a function that is invoked at once with ().
    LaunchedEffect(selectedWater?.lat, selectedWater?.lon) {
        LoadPointWeather(weatherCache, api, token, pointWeatherState, weatherMessageState, pointWeatherLoadingState, selectedWaterState)()
    }
    // Incremented on each search edit and passed as a holder to the navigation and menu; it
    // re-keys the single-match auto-selection.
    val focusRequestKeyState = remember { mutableIntStateOf(0) }
    var focusRequestKey by focusRequestKeyState
    var searchFocused by remember { mutableStateOf(false) }
    val searchState = rememberSaveable { mutableStateOf(mapPrefs.getString("view-search", "") ?: "") }
    var search by searchState
    // The four values are written together whenever any of them changes, and once on the first
    // run.
    LaunchedEffect(search, typeFilter, managerFilter, radiusKm) {
        mapPrefs.edit()
            .putString("view-search", search)
            .putString("filter-type", typeFilter)
            .putString("filter-manager", managerFilter)
            .putInt("radius", radiusKm)
            .apply()
    }
    val searchPanelOpenState = rememberSaveable { mutableStateOf(false) }
    var searchPanelOpen by searchPanelOpenState
    // Default hint, shown in the top box while no water panel is open and no tile message is set.
    val mapHintState = remember {
        mutableStateOf("Pribli\u017eaj obmo\u010dje in pritisni Poi\u0161\u010di vode. Za ro\u010dno izbiro dr\u017ei prst na vodi.")
    }
    var mapHint by mapHintState
    // Set while a locate, a search for waters or a refresh runs.
    val busyState = remember { mutableStateOf(false) }
    // Non-null opens the new-point dialog; it also disables the main back handler, so back goes to
    // the dialog's dismiss.
    var longPressPoint by remember { mutableStateOf<GeoPoint?>(null) }
    var longPressName by remember { mutableStateOf("") }
    var lastBackPress by remember { mutableLongStateOf(0L) }

    // Order of closing: the list first, then drawing, the search panel and the selection when
    // there is no selection or the panel is collapsed, otherwise the panel collapses. With a water
    // selected and its panel open, the first back collapses the panel and the second clears the
    // selection.
    BackHandler(
        enabled = (showWaterList || searchPanelOpen || selectedWater != null || drawing) &&
            !journalOpen && !settingsOpen && longPressPoint == null,
    ) {
        // Closing the list also collapses the panel, so a selected water does not reappear
        // expanded behind it.
        if (showWaterList) {
            showWaterList = false
            sheetCollapsed = true
        } else if (selectedWater == null || sheetCollapsed) {
            if (drawing) {
                drawing = false
                drawnPoints = emptyList()
            } else if (searchPanelOpen) {
                searchPanelOpen = false
            } else {
                selectedWater = null
            }
        } else {
            sheetCollapsed = true
        }
    }

    // The map overlay below is created once inside remember. These rememberUpdatedState delegates
    // are read on every call, so its listeners always run the newest lambdas and see current
    // state.
    val onMapTap by rememberUpdatedState<() -> Unit> { selectedWater = null }
    // Returns true when the tap was used as a drawing point, which stops that tap from also
    // clearing the selection.
    val onDrawTap by rememberUpdatedState<(GeoPoint) -> Boolean> { p ->
        if (drawing) {
            drawnPoints = drawnPoints + p
            true
        } else {
            false
        }
    }
    // Kept as a State holder as well, so helpers given onWaterPickedState call the current lambda.
    val onWaterPickedState = rememberUpdatedState<(MapWater) -> Unit> { water ->
        focusManager.clearFocus()
        keyboardController?.hide()
        // Picks from the map, list, labels and suggestions all enter the search history.
        searchHistory.remember(water.id, water.name)
        drawing = false
        drawnPoints = emptyList()
        selectedWater = water
        searchFocused = false
        sheetCollapsed = false
        showWaterList = false
        searchPanelOpen = false
    }
    val onWaterPicked by onWaterPickedState
    val onLongPress by rememberUpdatedState<(GeoPoint) -> Unit> {
        longPressPoint = it
        // The name is prefilled only when the selected water has a non-empty sourceUrl; otherwise
        // the dialog starts blank.
        longPressName = selectedWater?.takeIf { water -> water.sourceUrl.isNotEmpty() }?.name ?: ""
    }

    // Configuration.getInstance() is process-wide, so these cache and path settings apply to every
    // osmdroid map in the app. The view itself is built once for this composition and reused by
    // AndroidView.
    val map = remember {
        Configuration.getInstance().apply {
            userAgentValue = "si.fenvania.app/1.1"
            osmdroidBasePath = File(context.filesDir, "osm")
            osmdroidTileCache = File(context.cacheDir, "osm-tiles")
            // 604,800,000 ms, that is seven days.
            expirationExtendedDuration = 604_800_000L
            val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
            // Low-RAM devices get 64 MiB max and 48 MiB trim; others get 128 MiB (134,217,728
            // bytes) and 96 MiB.
            tileFileSystemCacheMaxBytes = (if (lowRam) 64L else 128L) * 1024 * 1024
            tileFileSystemCacheTrimBytes = (if (lowRam) 48L else 96L) * 1024 * 1024
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // cacheMapTileCount is a Short field, hence the conversion of the budget's tile count.
            cacheMapTileCount = cacheBudget(activityManager.memoryClass, activityManager.isLowRamDevice).tileCount.toShort()
            cacheMapTileOvershoot = 0
        }
        SqlTileWriter.setCleanupOnStart(true)
        RetainedMapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Zoom and centre start from the saved viewport, falling back to zoom 8.5 and the
            // built-in default point. Zoom is then held between 6 and 19.
            controller.setZoom(mapPrefs.getFloat("view-zoom", 8.5f).toDouble())
            controller.setCenter(GeoPoint(mapPrefs.getFloat("view-lat", 46.12f).toDouble(), mapPrefs.getFloat("view-lon", 14.85f).toDouble()))
            minZoomLevel = 6.0
            maxZoomLevel = 19.0
            overlays += ScaleBarOverlay(this).apply {
                setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric)
                setAlignBottom(true)
                setAlignRight(true)
                // The offsets are given in pixels: 16 and 48 dp times density, e.g. 32 and 96 px
                // at density 2.
                setScaleBarOffset(
                    (16 * context.resources.displayMetrics.density).toInt(),
                    (48 * context.resources.displayMetrics.density).toInt(),
                )
            }
            // Added after the scale bar, so the geometry overlay later inserted at index 1 lands
            // between them. Overlays added later draw above these.
            overlays += MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                    // Single taps are always consumed, whether used for drawing or for clearing
                    // the selection.
                    if (!onDrawTap(p)) onMapTap()
                    return true
                }

                override fun longPressHelper(p: GeoPoint): Boolean {
                    onLongPress(p)
                    return true
                }
            })
        }
    }
    // Keyed on map, like the other overlays, so a new map view would get a new folder.
    val geometryOverlay = remember(map) { FolderOverlay() }
    DisposableEffect(map, geometryOverlay) {
        // Index 1 puts the outline after the first overlay and before the events overlay and
        // everything added later, so markers and labels draw on top of it.
        map.overlays.add(1, geometryOverlay)
        onDispose { map.overlays.remove(geometryOverlay) }
    }
    LaunchedEffect(selectedWater?.geometry134) {
        DrawExtentOverlay(geometryOverlay, map, selectedWaterState, context)()
    }
    // The map zooms to each selected water: its outline's bounds, or zoom 14 on its point. It does
    // so once pendingWaterId is set, which the first request (the empty one too) does at the start.
    LaunchedEffect(selectedWater?.id) {
        FocusSelectedWater(pendingWaterIdState, selectedWaterState, map, context)()
    }
    // Each new message relaunches the effect and restarts the 4-second delay; a message that is
    // already null does nothing.
    LaunchedEffect(tileMessage) {
        if (tileMessage != null) {
            delay(4_000)
            tileMessage = null
        }
    }
    DisposableEffect(map) {
        val listener = object : MapListener {
            // Returning false leaves scroll and zoom events for any other listeners on the map.
            override fun onScroll(event: ScrollEvent?): Boolean = false

            override fun onZoom(event: ZoomEvent?): Boolean {
                mapZoom = map.zoomLevelDouble
                return false
            }
        }
        map.addMapListener(listener)
        onDispose { map.removeMapListener(listener) }
    }
    // online is true only when the active network reports the internet capability. With no active
    // network the call yields null, and null == true gives false.
    DisposableEffect(context) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fun update() {
            online = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
        update()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The network callback does not run on the UI thread; launching on the composition
                // scope moves the state write onto it.
                scope.launch { update() }
            }

            override fun onLost(network: Network) {
                scope.launch { update() }
            }
        }
        // Follows the default network only, and the callback is unregistered when the effect
        // leaves.
        connectivity.registerDefaultNetworkCallback(callback)
        onDispose { connectivity.unregisterNetworkCallback(callback) }
    }
    // One reusable line for the drawing mode; its points are replaced rather than a new overlay
    // added.
    val drawLine = remember(map) {
        Polyline(map).apply {
            outlinePaint.color = Color.rgb(170, 90, 25)
            outlinePaint.strokeWidth = 5f
        }
    }
    DisposableEffect(map, drawLine) {
        map.overlays.add(drawLine)
        onDispose { map.overlays.remove(drawLine) }
    }
    LaunchedEffect(drawnPoints, drawing) {
        // The line shows points only while drawing is on, so turning drawing off hides it even
        // before drawnPoints is cleared.
        drawLine.setPoints(if (drawing) drawnPoints else emptyList())
        map.invalidate()
    }
    // Catalog URLs of lakes that have at least one catch.
    val catchUrls = remember(catches, lakes) {
        // Lakes without a catalog_url drop out. If lakes L1 (url u1) and L2 (no url) both have
        // catches, the set is {u1}.
        lakes.filter { lake -> catches.any { it.lake_id == lake.id } }.mapNotNull { it.catalog_url }.toSet()
    }
    // Keys cover every input of the filter and sort, so the list is recomputed only when one of
    // them changes.
    val visibleWaters = remember(
        mapWaters, search, typeFilter, regimeFilter, managerFilter, catchFilter, catchUrls,
        radiusCenter, radiusKm, waterTypes, sortMode, userLocation,
    ) {
        // A water's type comes from its first catalog entry with the same id. With no such entry
        // the type is "", which passes only when no type filter is set.
        mapWaters.filter { water ->
            val type = waterTypes.firstOrNull { it.first.id == water.id }?.second ?: ""
            // For catchFilter, "with" keeps waters whose sourceUrl is in catchUrls and any other
            // non-empty value keeps the rest. The radius test is inclusive: with 10 km, a water
            // 10.0 km away stays.
            smartMatch1225(water.name + " " + water.manager, search) &&
                (regimeFilter.isEmpty() || fishingCategories13(water).contains(regimeFilter)) &&
                (typeFilter.isEmpty() || type == typeFilter) &&
                (managerFilter.isEmpty() || managerFilter == water.manager) &&
                (catchFilter.isEmpty() || if (catchFilter == "with") water.sourceUrl in catchUrls else water.sourceUrl !in catchUrls) &&
                (radiusCenter == null || distanceKm1225(radiusCenter!!, water.lat to water.lon) <= radiusKm)
        }.let { sortWaters134(it, sortMode, userLocation) }
    }
    // When the user's search narrows the list to exactly one water, that water is picked.
    LaunchedEffect(focusRequestKey, visibleWaters) {
        // The holders are passed so the helper reads the current search and picks through the
        // current lambda.
        autoSelectSingleMatch(visibleWaters, focusRequestKeyState, searchState, selectedWaterState, onWaterPickedState)
    }
    LaunchedEffect(selectWaterRequest) {
        // A null request leaves pendingWaterId and any open catch notice untouched.
        val request = selectWaterRequest ?: return@LaunchedEffect
        // Setting pendingWaterId lets the zoom-to-selection effect act on the requested water; the
        // catch notice is closed so the map screen composes again.
        pendingWaterId = request.first
        catchNoticeId = null
    }
    // A water notice's payload names its water and point; the nearest water of that name is selected.
    LaunchedEffect(selectWaterRequest, waterTypes) {
        // Re-keyed on waterTypes, so a request that arrives before the catalog is matched once the
        // waters load; it may also leave fullscreen through its holder.
        selectWaterFromNotification(selectWaterRequest, runtime, map, waterTypesState, selectedWaterState, fullscreenState)
    }
    LaunchedEffect(map, runtime.satellite_enabled) {
        // satellite_enabled is nullable; only an exact true picks the satellite tiles, and false
        // or null keeps MAPNIK.
        map.setTileSource(if (runtime.satellite_enabled == true) SatelliteTiles else TileSourceFactory.MAPNIK)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Saves the viewport on each pause. The disposer built below returns the effect's dispose
    // result, which removes this observer and saves once more.
    DisposableEffect(map, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) persistViewport(mapPrefs, map)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving the map home fires no pause, so the view is saved once more and the map released.
        ViewportPersistDisposer(lifecycleOwner, observer, map, mapPrefs)
    }
    // Markers by water id, kept across runs of the marker effect. The label and touch overlays
    // live in a separate list that is rebuilt on each run.
    val waterMarkers = remember(map) { mutableMapOf<String, Marker>() }
    val labelMarkers = remember(map) { mutableListOf<Overlay>() }
    // Markers are only added or removed by id. A marker that is already shown keeps its title and
    // the water captured by its click listener; its position and icon follow the water.
    LaunchedEffect(visibleWaters, selectedWater?.id, selectedWater?.lat, selectedWater?.lon, mapZoom, waterTypes) {
        // Ids of the waters shown now; markers for other ids are removed before new ones are
        // created.
        val shown = visibleWaters.map { it.id }.toSet()
        // Waters whose catalog type is "tekoča" get the flowing icon and the flowing treatment in
        // the touch overlay.
        val flowingIds = waterTypes.filter { it.second == "tekoča" }.map { it.first.id }.toSet()
        val flowing = { water: MapWater -> water.id in flowingIds }
        // remove on the map returns the marker, so both the map and the id map drop it in one
        // step.
        waterMarkers.keys.filter { it !in shown }.forEach { id -> map.overlays.remove(waterMarkers.remove(id)) }
        // The labels and the tap overlay cover the whole visible list, so each run builds them again.
        map.overlays.removeAll(labelMarkers)
        // The old labels and touch overlay come off first, so exactly one set remains on the map
        // after each run.
        labelMarkers.clear()
        visibleWaters.forEach { water ->
            if (water.id !in waterMarkers) {
                // Only waters without a marker get one, so a water kept between runs keeps the
                // marker created for it.
                val marker = Marker(map).apply {
                    position = GeoPoint(water.lat, water.lon)
                    title = water.name
                    // The icon is drawn round its centre.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // Returning true consumes the tap so it does not also reach the map's tap
                    // handling.
                    setOnMarkerClickListener { _, _ ->
                        onWaterPicked(water)
                        true
                    }
                }
                waterMarkers[water.id] = marker
                map.overlays.add(marker)
            }
            // getValue cannot fail here because the marker was inserted above if it was missing.
            // Icon and position are refreshed for every shown water, so selecting B redraws A as
            // unselected and B as selected.
            waterMarkers.getValue(water.id).apply {
                position = GeoPoint(water.lat, water.lon)
                icon = waterIcon1226(context, flowing(water), water.id == selectedWater?.id)
            }
        }
        // Above the markers: the tap overlay picks the nearest marker (and spreads a cluster at the
        // highest zoom), and the labels above it are tappable too.
        labelMarkers += WaterTouch1226(visibleWaters, flowing) { onWaterPicked(it) }
        // The labels are added after the touch overlay, so they draw above it; both reach the
        // newest pick lambda.
        labelMarkers += WaterLabelsOverlay(visibleWaters, selectedWater?.id) { onWaterPicked(it) }
        // Added after all markers, so these overlays sit above them in drawing order.
        map.overlays.addAll(labelMarkers)
        map.invalidate()
    }
    // Built once per map. Network location is always a source; GPS is added only if fine location
    // was granted when this provider was built, so a later grant does not add it to this provider.
    val myLocation = remember(map) {
        val provider = GpsMyLocationProvider(context).apply {
            // Updates at most every 15 s and only after 20 m of movement.
            setLocationUpdateMinTime(15_000)
            setLocationUpdateMinDistance(20f)
            clearLocationSources()
            addLocationSource(LocationManager.NETWORK_PROVIDER)
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                addLocationSource(LocationManager.GPS_PROVIDER)
            }
        }
        MyLocationNewOverlay(provider, map).apply {
            // 24 dp in pixels, never under 24 px; at density 3 that is 72 px, giving a white disc
            // of radius about 33 px under a blue one of about 24.5 px.
            val size = (24 * context.resources.displayMetrics.density).toInt().coerceAtLeast(24)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            canvas.drawCircle(size / 2f, size / 2f, size * 0.46f, paint)
            paint.color = Color.rgb(30, 116, 242)
            canvas.drawCircle(size / 2f, size / 2f, size * 0.34f, paint)
            // The same bitmap serves as the person and the direction icon, both anchored at its
            // centre.
            setPersonIcon(bitmap)
            setDirectionIcon(bitmap)
            setPersonAnchor(0.5f, 0.5f)
            setDirectionAnchor(0.5f, 0.5f)
            setDrawAccuracyEnabled(true)
        }
    }
    // True when a viewport was stored earlier; the first fix then leaves the view alone, otherwise
    // it animates to the fix once and sets this flag.
    var hasSavedView by remember(map) { mutableStateOf(mapPrefs.contains("view-lat")) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Forwards resume and pause to the map view and clears the weather cache on destroy.
    DisposableEffect(map, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                Lifecycle.Event.ON_DESTROY -> weatherCache.clear()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Runs once per map to request a first redraw.
    LaunchedEffect(map) {
        map.invalidate()
    }
    // Keyed on journalOpen so the observer always sees its current value. A newly added observer
    // is brought up to the lifecycle's current state, so closing the journal while resumed
    // delivers ON_RESUME and turns location on again; opening it runs onDispose, which turns it
    // off.
    DisposableEffect(map, lifecycle, journalOpen) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Coarse permission is enough here; the provider's own sources decide whether GPS
                // is also used.
                Lifecycle.Event.ON_RESUME -> if (!journalOpen &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    myLocation.enableMyLocation()
                    // The membership check keeps repeated resumes from adding the overlay twice.
                    if (myLocation !in map.overlays) map.overlays.add(myLocation)
                    myLocation.runOnFirstFix {
                        // A first fix that has no location object is ignored.
                        val fix = myLocation.myLocation ?: return@runOnFirstFix
                        // Posting to the map view moves the state write and the camera animation
                        // onto the UI thread.
                        map.post {
                            userLocation = fix.latitude to fix.longitude
                            if (!hasSavedView) {
                                hasSavedView = true
                                map.controller.animateTo(fix)
                            }
                        }
                    }
                }
                // Location updates stop on every pause, and onDispose stops them as well.
                Lifecycle.Event.ON_PAUSE -> myLocation.disableMyLocation()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            myLocation.disableMyLocation()
        }
    }
    var lastLifecycleEvent by remember { mutableStateOf<Lifecycle.Event?>(null) }
    DisposableEffect(map, lifecycle, journalOpen) {
        val observer = LifecycleEventObserver { _, event -> lastLifecycleEvent = event }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The pending one-shot fix; a pause or leaving the map cancels it.
    val activeSourceState = remember { mutableStateOf<CancellationTokenSource?>(null) }
    DisposableEffect(map, lifecycle) {
        // The helper receives the DisposableEffectScope to build the dispose result that cancels a
        // pending one-shot fix.
        MapHome_lambda_259_lambda_258(lifecycle, activeSourceState, this)
    }
    // Any granted permission, coarse alone included, turns on the location overlay. It only does
    // so while resumed and with the journal closed. Then one fix is asked for, checked and zoomed
    // to, with its messages in tileMessage.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) {
            // When the journal is open or the screen is not resumed, the overlay is left off; the
            // resume observer enables it later.
            if (!journalOpen && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                myLocation.enableMyLocation()
                if (myLocation !in map.overlays) map.overlays.add(myLocation)
                map.invalidate()
            }
        } else {
            // Shown only when every requested permission was denied.
            mapHint = "Lokacija ni dovoljena."
        }
        // Called with the full result map on every grant or denial, after the overlay handling
        // above.
        MapHome_lambda_267_lambda_266(lifecycle, map, context, tileMessageState, activeSourceState, busyState, myLocation, userLocationState, granted)
    }

    if (catchNoticeId != null && supabaseApi != null) {
        // The catch notice replaces the whole map home; the token is sent with a Bearer prefix.
        CatchNoticeScreen1224(supabaseApi, "Bearer $token", catchNoticeId!!) { catchNoticeId = null }
        // Returning here also removes from composition every effect, handler and state declared
        // below, until the notice closes.
        return
    }

    // Declared after the notice branch, so this flag resets whenever a catch notice has been
    // shown.
    var exitDialogOpen by remember { mutableStateOf(false) }
    // A new coordinator is made for each token; the navigation, menus and journal all receive this
    // same instance.
    val exitCoordinator = remember(token) { ExitCoordinator134() }
    // The time of the last shared water link handled, so each link selects its water once.
    val handledWaterLink134 = remember { mutableStateOf<Long?>(null) }
    // A shared water link (waterLink134) picks its catalog water. The effect runs again when
    // waterTypes changes, so a link that comes before the catalog is handled once it loads.
    LaunchedEffect(selectWaterRequest, waterTypes) {
        // handledWaterLink134 is passed as a holder so the helper can mark each link handled and
        // skip it on the later waterTypes runs.
        MapHomeWaterLinkEffect(selectWaterRequest, runtime, exitCoordinator, waterTypesState, handledWaterLink134, mapHintState, onWaterPickedState)
    }
    // Opened only from the account menu when accessToken is non-empty.
    if (exitDialogOpen) {
        Dialog(onDismissRequest = { exitDialogOpen = false }) {
            Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(20.dp)) {
                    Text(tr("Zapiramo račun in app."))
                    Row {
                        TextButton(onClick = { exitDialogOpen = false }) { Text(tr("Prekliči")) }
                        // Confirming closes the dialog, calls onOpenCatalog when one is given,
                        // then logs out.
                        TextButton(onClick = {
                            exitDialogOpen = false
                            onOpenCatalog?.invoke()
                            logout()
                        }) { Text(tr("Odjava")) }
                    }
                }
            }
        }
    }
    val catalogOpenState = remember { mutableStateOf(false) }
    var catalogOpen by catalogOpenState
    // Saved across configuration changes, like the dashboard and journal flags, while the catalog
    // flag is only remembered.
    val statsOpenState = rememberSaveable { mutableStateOf(false) }
    var statsOpen by statsOpenState
    // Counts the bar's navigations; the catalog starts from its list again on each one.
    val catalogResetState = remember { mutableIntStateOf(0) }
    // Opened through its holder by the water panel and by catchFromWater135.
    val dashboardOpenState = rememberSaveable { mutableStateOf(false) }
    var dashboardOpen by dashboardOpenState
    // Recreated for each token and shared by the navigation, the menu items and the journal
    // content.
    val journalAction = remember(token) { JournalAction134() }
    val headerMenuOpenState = remember { mutableStateOf(false) }
    var headerMenuOpen by headerMenuOpenState
    // hide_catalog is nullable; only an exact true closes an open catalog.
    LaunchedEffect(runtime.hide_catalog) {
        if (runtime.hide_catalog == true) catalogOpen = false
    }

    // The bar: map, statistics, own journal, public journal, catalog and about. Each entry closes
    // the view that is open and opens its own; the argument names the active entry.
    val navigation = MapHomeNavigation(
        runtime, exitCoordinator, waterExpandedState, sheetCollapsedState, fullscreenState, focusManager, keyboardController,
        catalogOpenState, statsOpenState, journalOpenDelegate, personalJournalState, catalogResetState, journalAction,
        focusRequestKeyState, searchPanelOpenState, openedWaterState, activeLakeState, showAboutState,
    )
    // Wraps the navigation so the full-screen scaffolds and the map's bottom bar share one
    // composable taking the active entry.
    val navigation132: @Composable (String) -> Unit = { active -> navigation(active) }

    // Full-screen views are checked in this order: dashboard, catalog, opened water, about,
    // statistics, journal. When several flags are set, the first one wins and the rest of the map
    // screen is not composed.
    if (dashboardOpen) {
        // Back closes only the dashboard; this handler is composed only while the dashboard is
        // shown.
        BackHandler { dashboardOpen = false }
        // The first loaded lake whose catalog_url equals the selected water's sourceUrl is handed
        // to the dashboard.
        val lake = lakes.firstOrNull { it.catalog_url == selectedWater?.sourceUrl }
        V1Dashboard(api, context, token, lake, supabaseApi) { dashboardOpen = false }
        return
    }

    // Shared by the map screen and every full-screen view built with fullScreen.
    val primaryHeader134: @Composable () -> Unit = {
        Surface(tonalElevation = 2.dp) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Ribiški dnevnik", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Box {
                    // Toggling lets the same button close the menu again.
                    TextButton(onClick = { headerMenuOpen = !headerMenuOpen }) { Text(tr("Meni")) }
                    // The quick journal actions, then the account: its settings (and from there the
                    // admin screens) and logout, through the exit dialog when it is needed.
                    DropdownMenu(expanded = headerMenuOpen, onDismissRequest = { headerMenuOpen = false }) {
                        Row { HomeEmailLabel134(userEmail) }
                        MapHomeMenuItems(
                            runtime, exitCoordinator, waterExpandedState, sheetCollapsedState, fullscreenState, focusManager, keyboardController,
                            catalogOpenState, statsOpenState, journalOpenDelegate, personalJournalState, catalogResetState, journalAction,
                            headerMenuOpenState, focusRequestKeyState, searchPanelOpenState, openedWaterState, activeLakeState, showAboutState,
                        )
                        // With an access token, logout goes through the exit dialog; without one,
                        // logout runs at once.
                        MapHomeAccountMenuSurface(exitCoordinator, onOpenAccount, { if (accessToken.isNotEmpty()) exitDialogOpen = true else logout() }, headerMenuOpenState)
                    }
                }
            }
        }
    }

    // A full-screen view under the header, with the bar showing the given entry as active.
    val fullScreen: @Composable (String, @Composable () -> Unit) -> Unit = { active, content ->
        Scaffold(
            topBar = { primaryHeader134() },
            bottomBar = { navigation132(active) },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) { content() }
        }
    }

    // The catalog gets a rebuilt list on each composition: filtered by the flowing setting and
    // mapped to the chosen coordinate set, with catalogResetState as its index.
    if (catalogOpen) {
        BackHandler { catalogOpen = false }
        fullScreen("catalog") {
            // Flowing waters stay hidden unless the settings show them; coordinates follow the
            // chosen coordinate set. Picking a water opens the catch form on its lake, as the panel's Ulov does.
            CatalogTab13(
                context,
                waterTypes.filter { runtime.show_flowing_waters || it.second != "tekoča" }
                    .map { (water, type) -> water.coordinates13(runtime.coordinate_set) to type },
                supabaseApi,
                token,
                index = catalogResetState.intValue,
                selected = userLocation,
                sortKey = sortMode,
                onSortChange = { sortMode = it },
                historyStore = searchHistory,
                onWaterPicked = { water ->
                    selectedWater = water
                    catalogOpen = false
                    catchFromWater135(scope, busyState, api, token, lakesState, activeLakeState, dashboardOpenState, catalogOpenState, personalJournalState, journalOpenDelegate, mapHintState, water)
                },
                onClose = { catalogOpen = false },
            )
        }
        // Returns so the map screen below is not composed while the catalog is open.
        return
    }

    if (openedWater != null && supabaseApi != null) {
        // Captured once, so the content below keeps using this water while the branch is shown.
        val water = openedWater!!
        // The water's shared page, as the catalog opens it; another water starts afresh.
        fullScreen("map") {
            key(water.id) {
                // This branch has no BackHandler of its own; the screen leaves through its
                // callback, which clears openedWater.
                SharedWaterScreen(supabaseApi, context, token, water.sourceUrl, water.name) { openedWater = null }
            }
        }
        return
    }

    if (showAbout) {
        BackHandler { showAbout = false }
        // Shown under the header with "about" marked as active in the bar.
        fullScreen("about") { AboutScreen132() }
        return
    }

    if (statsOpen) {
        BackHandler { statsOpen = false }
        // The statistics of the own journal (its local-journal view).
        fullScreen("statistics") {
            // The two nulls leave out a lake and a second optional argument; useLocalJournal
            // selects the local journal.
            OwnJournal1222(api, supabaseApi, context, token, null, null, { statsOpen = false }, useLocalJournal = true)
        }
        return
    }

    if (journalOpen) {
        BackHandler { journalOpen = false }
        // Provides the exit coordinator to the journal through a CompositionLocal rather than a
        // parameter.
        CompositionLocalProvider(LocalExitCoordinator134 provides exitCoordinator) {
            // The own journal (opened on activeLake when one is set) or the public journal.
            MapHomeScaffoldContent(
                primaryHeader134,
                navigation132,
                personalJournalState,
                journalAction,
                api,
                context,
                token,
                supabaseApi,
                journalOpenDelegate,
                activeLakeState,
            )()
        }
        // Returns so neither the map nor its later effects are composed while the journal is open.
        return
    }

    LaunchedEffect(catchFilter, recentEnabled) {
        // Declared after the full-screen branches, so it leaves composition while any of them is
        // open and runs again each time the map screen returns, as well as on each change of
        // catchFilter or recentEnabled.
        mapHomeRefreshOnStart(
            mapPrefs, catchFilterState, recentEnabledState, ownLoadedState, supabaseApi, token, api, busyState, waterTypesState,
            lakesState, catchesState, refreshedAtState, refreshFailedState, mapHintState,
        )
    }

    if (longPressPoint != null) {
        // Saving uses the selected water when its name still equals the typed name and otherwise a
        // new MapWater built from the name; either gets the pressed point and confirmed = false
        // and is stored with savePoint. If the kept name is a catalog water with a sourceUrl, the
        // location is proposed in the background.
        AlertDialog(
            onDismissRequest = { longPressPoint = null },
            confirmButton = {
                TextButton(onClick = {
                    // The point becomes the selected water's place while the name stays its own,
                    // otherwise a new water of that name; either stays unconfirmed. A catalog
                    // water's place is also proposed, as the panel's "Potrdi lokacijo" does.
                    val point = longPressPoint!!
                    val water = (selectedWater?.takeIf { it.name == longPressName } ?: MapWater(longPressName, longPressName, 0.0, 0.0))
                        .copy(lat = point.latitude, lon = point.longitude, confirmed = false)
                    savePoint(mapPrefs, water)
                    if (water.sourceUrl.isNotEmpty()) {
                        // Runs on the composition scope; the helper updates the selection,
                        // mapWaters and the hint through their holders.
                        scope.launch { proposeWaterLocation(supabaseApi, token, water, onAdmin, selectedWaterState, mapWatersState, mapHintState) }
                    } else {
                        selectedWater = water
                        // Any earlier water with the same id is dropped before the new one is
                        // appended, so an id never appears twice.
                        mapWaters = mapWaters.filter { it.id != water.id } + water
                    }
                    longPressPoint = null
                }) { Text(tr("Shrani")) }
            },
            dismissButton = {
                TextButton(onClick = { longPressPoint = null }) { Text(tr("Prekliči")) }
            },
            title = { Text(tr("Nova točka")) },
            text = {
                OutlinedTextField(value = longPressName, onValueChange = { longPressName = it })
            },
        )
    }

    // Declared after the full-screen branches, so it is created anew each time the map screen
    // returns.
    val catchMarkers = remember(map) { mutableListOf<Marker>() }
    LaunchedEffect(recentEnabled, catches, lakes, visibleWaters) {
        // Earlier catch markers come off before new ones are built, so toggling recentEnabled off
        // leaves none.
        catchMarkers.forEach { map.overlays.remove(it) }
        catchMarkers.clear()
        // With recent catches switched on, each shown water with own catches gets a marker with
        // the newest of them.
        if (recentEnabled) {
            // Groups are never empty, so maxBy below always has an element.
            catches.groupBy { it.lake_id }.forEach { (lakeId, own) ->
                val url = lakes.firstOrNull { it.id == lakeId }?.catalog_url
                // Catches whose lake has no catalog URL, or whose water is not currently visible,
                // get no marker.
                val water = visibleWaters.firstOrNull { it.sourceUrl == url } ?: return@forEach
                // caught_at is compared with its natural ordering, so the latest value by that
                // ordering wins.
                val last = own.maxBy { it.caught_at }
                catchMarkers += Marker(map).apply {
                    position = GeoPoint(water.lat, water.lon)
                    // The species, falling back to the lake field, then the first ten characters
                    // of caught_at.
                    title = "${last.fish_species ?: last.lake} · ${last.caught_at.take(10)}"
                }
            }
            map.overlays.addAll(catchMarkers)
        }
        map.invalidate()
    }

    if (showFilters) {
        // The panel receives holders for every filter, the drawing mode and the refresh state, so
        // its edits flow straight back into the keys of visibleWaters and of the refresh effect.
        AlertDialog(
            onDismissRequest = { showFilters = false },
            confirmButton = { TextButton(onClick = { showFilters = false }) { Text(tr("Zapri")) } },
            title = { Text(tr("Filtri")) },
            text = {
                MapToolsPanel(
                    sortModeState, scope, map, context, supabaseApi, token, api, myLocation, permissionLauncher, radiusKmState,
                    showFiltersState, drawingState, fullscreenState, mapPrefs, onWaterPickedState, userLocationState, regimeFilterState,
                    runtime, typeFilterState, managerFilterState, waterTypesState, busyState, mapWatersState, mapHintState,
                    catchFilterState, ownLoadedState, lakesState, catchesState, refreshedAtState, refreshFailedState,
                    radiusCenterState, recentEnabledState, drawnPointsState, onlineState,
                ).Content()
            },
        )
    }

    if (attributionOpen) {
        // The confirm button's content gets the holder so it can close the dialog.
        AlertDialog(
            onDismissRequest = { attributionOpen = false },
            confirmButton = { AttributionButtonContent(attributionOpenState) },
            text = { Text("Zemljevid: © OpenStreetMap contributors") },
        )
    }

    // The selected water's panel over the lower part of the map. Its "Ulov" loads the lakes and finds
    // the water's (catchFromWater135), then sets the holder in the panel's waterExpanded place: here
    // the catch form, which takes that lake from the loaded lakes. Without one, the catalog opens.
    val waterContent132: @Composable () -> Unit = {
        val water = selectedWater
        if (water != null) {
            // The panel takes at most 60 percent of the available height, and its content scrolls
            // inside the weighted box.
            Column(Modifier.fillMaxHeight(0.6f)) {
                Row {
                    // The own journal on this water's lake, or the whole journal when it has none.
                    TextButton(onClick = {
                        activeLake = null
                        personalJournal = true
                        catchFromWater135(scope, busyState, api, token, lakesState, activeLakeState, journalOpenDelegate, journalOpenDelegate, personalJournalState, waterExpandedState, mapHintState, water)
                    }) { Text(tr("Dnevnik")) }
                    // Shown only when the caller supplied onBack.
                    onBack?.let { back -> TextButton(onClick = back) { Text(tr("Nazaj")) } }
                }
                Box(Modifier.weight(1f)) {
                    // Gets the sheet scroll state reset by the selection effects, plus holders for
                    // the views and flags its actions open.
                    MapHomeWaterContent132(
                        selectedWaterState, sheetScroll, context, supabaseApi, token, scope, api, dashboardOpenState, catalogOpenState,
                        personalJournalState, journalOpenDelegate, myLocation, onAdmin, mapPrefs, map, sheetCollapsedState, busyState,
                        openedWaterState, lakesState, activeLakeState, mapHintState, pointWeatherLoadingState, pointWeatherState,
                        weatherMessageState, mapWatersState,
                    )()
                }
            }
        }
    }

    // Pulling a list or panel on the map down past its top refreshes the shared locations and the
    // own lakes and catches.
    val pullRefresh = pullRefresh1225 {
        // Each pull that crosses the top launches a new refresh; busyState and the refresh flags
        // are written through their holders.
        scope.launch { refreshMap1225(supabaseApi, token, api, busyState, waterTypesState, lakesState, catchesState, ownLoadedState, refreshedAtState, refreshFailedState, mapHintState) }
    }

    // "Celoten zaslon" leaves the map alone on the screen; back brings the header and the bar again.
    BackHandler(enabled = fullscreen) { fullscreen = false }
    // In fullscreen the top bar is empty and the bottom bar hidden; the back handler just above,
    // composed after the main one, takes back first and leaves fullscreen.
    Scaffold(
        topBar = {
            if (!fullscreen) Column {
                // The search row and suggestions sit below the shared header in the same top bar.
                primaryHeader134()
                // The map search with its suggestions, the tools and the list of the waters shown.
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each edit bumps focusRequestKey, which re-keys the single-match selection,
                    // and opens the suggestion panel.
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it; focusRequestKey++; searchPanelOpen = true },
                        modifier = Modifier.weight(1f),
                        label = { Text(tr("Išči vodo")) },
                        singleLine = true,
                    )
                    TextButton(onClick = { showFilters = true }) { Text(tr("Filtri")) }
                    // Opening the list does not clear the selection; selecting a water closes the
                    // list again.
                    TextButton(onClick = { showWaterList = !showWaterList }) { Text(tr("Seznam")) }
                }
                // Suggestions come from visibleWaters, so they follow every active filter, not
                // only the search text.
                if (searchPanelOpen) MapSuggestionsContent(visibleWaters, onWaterPickedState)
            }
        },
        bottomBar = { if (!searchPanelOpen && !settingsOpen && !fullscreen) navigation132("map") },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).nestedScroll(pullRefresh)) {
            // The factory returns the remembered view, so recomposition and the full-screen
            // branches reuse the same map with its overlays.
            AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
            // Either the water panel or the message box is shown, never both.
            if (selectedWater != null && !sheetCollapsed) {
                // Above the map's bottom buttons, which would otherwise cover the panel's last lines.
                Surface(Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp).fillMaxWidth(), tonalElevation = 2.dp) {
                    // Kept 64 dp above the bottom edge, out of the way of the location and
                    // attribution buttons.
                    waterContent132()
                }
            } else {
                Surface(Modifier.align(Alignment.TopCenter).padding(12.dp), shape = RoundedCornerShape(8.dp), tonalElevation = 2.dp) {
                    // A tile or location message takes the place of the hint until the 4-second
                    // clear sets it back to null.
                    Text(tileMessage ?: mapHint, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
            // Asks for fine and coarse location together; the launcher's callback handles any mix
            // of grants.
            TextButton(
                onClick = {
                    permissionLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
            ) { Text(tr("Lokacija")) }
            // Opens the attribution dialog instead of leaving the app.
            TextButton(
                onClick = { attributionOpen = true },
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            ) { Text("© OpenStreetMap") }
            if (showWaterList) {
                // The list overlays the bottom of the map, on top of the buttons, when it is open.
                Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), tonalElevation = 2.dp) {
                    // At most 320 dp high; longer lists scroll inside it.
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // Keys by water id, so rows keep their identity when filtering or sorting
                        // reorders the list.
                        items(visibleWaters.size, key = { visibleWaters[it].id }) { MapWaterItem(visibleWaters, it, onWaterPickedState, selectedWaterState) }
                    }
                }
            }
        }
    }
}
