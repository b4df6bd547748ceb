/*
 * Holds the map screen's helpers: thin getters and setters over Compose state, and the effect
 * bodies that tie the map view to the screen lifecycle, memory pressure and the location provider.
 * Each effect registers a listener or observer, then returns an onDispose block that removes it,
 * so the view is never left wired to a screen that has gone. The viewport is written to
 * preferences under the keys view-lat, view-lon and view-zoom from more than one path: on pause,
 * on dispose and in pauseMap. The mapActive flag in locationEffect is shared by its resume step
 * and the location callback, and it turns false when the effect is disposed.
 */
package si.fenvania.app

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Reads the Compose state's value directly, so calling it during composition subscribes the caller
 * to changes in that state.
 */
private fun startMillis(state: androidx.compose.runtime.MutableLongState): Long = state.longValue
fun searchText(state: MutableState<String>): String = state.value
fun selectedPoint(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
/**
 * Stores one water as a small JSON string keyed by its id, so a second save with the same id
 * replaces the first; apply() writes asynchronously.
 */
fun savePoint(preferences: SharedPreferences, water: MapWater) {
    // org.json rejects NaN and infinite doubles with a JSONException, so a water at, for example,
    // lat NaN is skipped quietly instead of throwing.
    if (!water.lat.isFinite() || !water.lon.isFinite()) return
    preferences.edit().putString(water.id, JSONObject().put("lat", water.lat).put("lon", water.lon).put("confirmed", water.confirmed).toString()).apply()
}
/**
 * Exposes the boolean state's value as a property; setting it writes straight to the state.
 */
private var MutableState<Boolean>.isBusy: Boolean get() = value; set(it) { value = it }
fun query(state: MutableState<String>): String = state.value
fun showList(state: MutableState<Boolean>): Boolean = state.value
fun setShowList(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun suggestions(state: MutableState<List<Pair<MapWater, String>>>): List<Pair<MapWater, String>> = state.value
fun showSuggestions(state: MutableState<Boolean>): Boolean = state.value
fun setShowSuggestions(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun showDetail(state: MutableState<Boolean>): Boolean = state.value
fun setShowDetail(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun selectedIndex(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
fun setLoading(state: MutableState<Boolean>,value: Boolean) { state.value = value }
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun editingWater(state: MutableState<MapWater?>): MapWater? = state.value
private fun pendingCount(state: MutableState<Int?>): Int? = state.value
fun lastTimestamp(state: MutableState<Long?>): Long? = state.value
fun selectedLake(state: MutableState<Lake?>): Lake? = state.value
fun waters(state: MutableState<List<MapWater>>): List<MapWater> = state.value
fun currentWater(state: MutableState<MapWater?>): MapWater? = state.value
private fun showFilter(state: MutableState<Boolean>): Boolean = state.value
fun setShowFilter(state: MutableState<Boolean>,value: Boolean) { state.value = value }
private fun showCatch(state: MutableState<Boolean>): Boolean = state.value
fun setShowCatch(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun formName(state: MutableState<String>): String = state.value
fun formNote(state: MutableState<String>): String = state.value
fun page(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
private fun searchPoint(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
fun message(state: MutableState<String>): String = state.value
fun showDialog(state: MutableState<Boolean>): Boolean = state.value
fun setShowDialog(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun catches(state: MutableState<List<CatchItem>>): List<CatchItem> = state.value
fun lakes(state: MutableState<List<Lake>>): List<Lake> = state.value
private fun setOffline(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun isOffline(state: MutableState<Boolean>): Boolean = state.value
fun isDrawing(state: MutableState<Boolean>): Boolean = state.value
fun drawPoints(state: MutableState<List<GeoPoint>>): List<GeoPoint> = state.value
private fun setDrawPoints(state: MutableState<List<GeoPoint>>,value: List<GeoPoint>) { state.value = value }
private fun setSelectedWater(state: MutableState<MapWater?>,value: MapWater?) { state.value = value }
private fun setStatus(state: MutableState<String?>,value: String?) { state.value = value }
fun setDrawing(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun zoomValue(state: androidx.compose.runtime.MutableDoubleState): Double = state.doubleValue
fun title(state: MutableState<String>): String = state.value
/**
 * Only updateOnlineState in this file sets this value.
 */
private fun setOnline(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun isOnline(state: MutableState<Boolean>): Boolean = state.value
private fun setTracking(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun isTracking(state: MutableState<Boolean>): Boolean = state.value
fun trackStart(state: MutableState<Long?>): Long? = state.value
fun setShowHelp(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun showHelp(state: MutableState<Boolean>): Boolean = state.value
fun contextData(state: MutableState<ContextData>): ContextData = state.value
fun showMenu(state: MutableState<Boolean>): Boolean = state.value
fun setShowMenu(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun mapStyle(state: MutableState<String>): String = state.value
fun sortMode(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
fun setShowSheet(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun showSheet(state: MutableState<Boolean>): Boolean = state.value
fun sheetTitle(state: MutableState<String>): String = state.value
fun showImport(state: MutableState<Boolean>): Boolean = state.value
fun setShowImport(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun importText(state: MutableState<String>): String = state.value
fun status(state: MutableState<String>): String = state.value
fun showExport(state: MutableState<Boolean>): Boolean = state.value
fun setShowExport(state: MutableState<Boolean>,value: Boolean) { state.value = value }
fun markerPoint(state: MutableState<GeoPoint?>): GeoPoint? = state.value
fun showForm(state: MutableState<Boolean>): Boolean = state.value
fun setShowForm(state: MutableState<Boolean>,value: Boolean) { state.value = value }

/**
 * Handles a chosen search result in one of two modes, depending on whether the drawing flag is
 * set.
 */
private fun onWaterPicked(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, prefs: SearchHistoryStore134, drawing: MutableState<Boolean>, drawPointsState: MutableState<List<GeoPoint>>, selectedWater: MutableState<MapWater?>, showSheet: MutableState<Boolean>, showFilter: MutableState<Boolean>, showHelp: MutableState<Boolean>, showImport: MutableState<Boolean>, water: MapWater) {
    // Focus is cleared and the keyboard hidden first, in both modes. While drawing, the water's
    // coordinates are appended as a new vertex and nothing else changes. Otherwise the pick is
    // recorded in search history, becomes the selected water, and the sheet, filter, help and
    // import panels are closed so the selection is not hidden behind them.
    focusManager.clearFocus(); keyboard?.hide(); if (isDrawing(drawing)) { setDrawPoints(drawPointsState, drawPoints(drawPointsState) + GeoPoint(water.lat, water.lon)) } else { prefs.remember(water.id, water.name); setSelectedWater(selectedWater, water); setShowSheet(showSheet, false); setShowFilter(showFilter, false); setShowHelp(showHelp, false); setShowImport(showImport, false) }
}
/**
 * Mirrors the map's zoom into zoomLevel while the effect is active.
 */
private fun mapListenerEffect(view: RetainedMapView, zoomLevel: MutableDoubleState, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    val listener = object : MapListener {
        override fun onScroll(event: ScrollEvent?): Boolean = false
        // A null event leaves the zoom state unchanged; both callbacks return false.
        override fun onZoom(event: ZoomEvent?): Boolean { if (event != null) zoomLevel.doubleValue = event.zoomLevel; return false }
    }
    // Removing the same listener instance on dispose stops a retained view from writing into the
    // state of a composition that no longer exists.
    view.addMapListener(listener); return disposableEffectScope.onDispose { view.removeMapListener(listener) }
}
/**
 * Reports online only when there is an active network and its capabilities include internet. A
 * null network or null capabilities gives null, which is not equal to true, so the state becomes
 * false.
 */
fun updateOnlineState(connectivity: ConnectivityManager, onlineState: MutableState<Boolean>) { val activeNetwork = connectivity.activeNetwork; val isOnline = activeNetwork?.let { network -> connectivity.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) } == true; setOnline(onlineState, isOnline) }
/**
 * Coordinates and zoom are narrowed to Float to fit putFloat, so a restored centre can differ
 * slightly from the saved one.
 */
fun persistViewport(prefs: SharedPreferences, view: RetainedMapView) { val center = view.mapCenter; prefs.edit().putFloat("view-lat", center.latitude.toFloat()).putFloat("view-lon", center.longitude.toFloat()).putFloat("view-zoom", view.zoomLevelDouble.toFloat()).apply() }
/**
 * Saves on every ON_PAUSE and once more on dispose, so the last viewport is kept even when the
 * effect ends without a pause event.
 */
private fun viewportEffect(lifecycleOwner: LifecycleOwner, prefs: SharedPreferences, view: RetainedMapView, disposableEffectScope: DisposableEffectScope): DisposableEffectResult { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) persistViewport(prefs, view) }; lifecycleOwner.lifecycle.addObserver(observer); return disposableEffectScope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer); persistViewport(prefs, view) } }
/**
 * Same read-write wrapper as isBusy; locationEffect only reads it.
 */
private var MutableState<Boolean>.isLocating: Boolean get() = value; set(it) { value = it }
// The disk side of the stop cleanup: old cached files are pruned off the main thread.
private suspend fun Context.cacheStopWork() { PhotoCache1221.pruneFiles(this) }
/**
 * Empties the context cache and asks the view to trim its own memory; this is used for low memory,
 * for every trim level and for ON_STOP.
 */
fun clearMemory(contextCache: ExpiringCache<String, ContextData>, view: RetainedMapView) { contextCache.clear(); view.trimMemory() }
private fun cacheEffect(
    context: Context,
    view: RetainedMapView,
    cache: ExpiringCache<String, ContextData>,
    lifecycle: Lifecycle,
    ioScope: CoroutineScope,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Drops cached data when the system runs low on memory.
    val callbacks = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) {}
        override fun onLowMemory() { clearMemory(cache, view) }
        // The level is ignored, so even a mild trim request clears everything.
        override fun onTrimMemory(level: Int) { clearMemory(cache, view) }
    }
    // Forwards each lifecycle event, with the shared scope, view and cache, to
    // onCacheLifecycleEvent.
    val observer = LifecycleEventObserver { owner, event -> onCacheLifecycleEvent(ioScope, view, cache, context, owner, event) }
    context.applicationContext.registerComponentCallbacks(callbacks)
    lifecycle.addObserver(observer)
    // On dispose it removes both registrations before clearing the cache, so no callback can fill
    // or clear it afterwards.
    return disposableEffectScope.onDispose { context.applicationContext.unregisterComponentCallbacks(callbacks); lifecycle.removeObserver(observer); cache.clear() }
}

private fun onCacheLifecycleEvent(ioScope: CoroutineScope, view: RetainedMapView, cache: ExpiringCache<String, ContextData>, context: Context, lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {
    // Memory is freed at once on the calling thread, while the file pruning runs on the IO
    // dispatcher in ioScope so disk work stays off the main thread.
    if (event == Lifecycle.Event.ON_STOP) { clearMemory(cache, view); ioScope.launch(Dispatchers.IO) { context.cacheStopWork() } }
    // Redraws on return to the foreground, but only while the view has not been released.
    if (event == Lifecycle.Event.ON_START && !view.isReleased) view.invalidate()
}
// Stops location updates, saves the viewport and pauses the map, unless the map is already released.
internal fun pauseMap(view: RetainedMapView, locationOverlay: MyLocationNewOverlay, prefs: SharedPreferences) { if (!view.isReleased) { locationOverlay.disableMyLocation(); prefs.edit { putFloat("view-lat", view.mapCenter.latitude.toFloat()); putFloat("view-lon", view.mapCenter.longitude.toFloat()); putFloat("view-zoom", view.zoomLevelDouble.toFloat()) }; view.onPause() } }
// Resumes or pauses the map with the lifecycle and asks once for the current location.
private fun locationEffect(lifecycle: Lifecycle, view: RetainedMapView, locationOverlay: MyLocationNewOverlay, context: Context, myLocationEnabled: MutableState<Boolean>, prefs: SharedPreferences, zoomInProgress: MutableState<Boolean>, trackRequested: MutableState<Pair<Double, Double>?>, timeFilter: MutableState<String?>, disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    // A Ref holds the flag so the local resume function and the location callback share one
    // mutable value that onDispose can switch off.
    val mapActive = Ref.BooleanRef().apply { element = true }
    // Resumes only while the effect is active, the myLocationEnabled state reads false and the
    // view is not released. Any exception from enabling the location overlay is swallowed, and the
    // view is still invalidated afterwards.
    fun resume() { if (mapActive.element && !isLoading(myLocationEnabled) && !view.isReleased) { view.onResume(); runCatching { locationOverlay.enableMyLocation() }; view.invalidate() } }
    fun pause() = pauseMap(view, locationOverlay, prefs)
    // Brings the map to the right state at once, because the observer added below only reacts to
    // later events; a lifecycle below RESUMED pauses it.
    if (isLoading(myLocationEnabled) || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) pause() else resume()
    // Only ON_RESUME and ON_PAUSE are handled; every other event is ignored.
    val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resume(); if (event == Lifecycle.Event.ON_PAUSE) pause() }
    lifecycle.addObserver(observer); view.overlays.add(locationOverlay)
    // The token lets a pending one-shot location request be cancelled when the effect is disposed.
    val cancellationToken = CancellationTokenSource()
    // A single location is requested only when the screen is resumed and both the
    // myLocationEnabled and zoomInProgress states read false.
    if (!isLoading(myLocationEnabled) && !zoomInProgress.isLocating && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        // The result goes to onLocationFound along with mapActive. A SecurityException, thrown
        // when location permission is missing, is caught and turned into a fixed status message
        // stored in timeFilter.
        try { LocationServices.getFusedLocationProviderClient(context).getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationToken.token).addOnSuccessListener { location -> onLocationFound(mapActive, view, myLocationEnabled, locationOverlay, zoomInProgress, trackRequested, timeFilter, location) } } catch (_: SecurityException) { setStatus(timeFilter, "Dovoli dostop do lokacije.") }
    }
    // The order matters: the flag turns false first so a late resume does nothing, then the
    // observer is removed, the request is cancelled, the map is paused and saved, and the overlay
    // is detached.
    return disposableEffectScope.onDispose { mapActive.element = false; lifecycle.removeObserver(observer); cancellationToken.cancel(); pause(); view.overlays.remove(locationOverlay) }
}
