/*
 * Finds the user's position for an osmdroid map screen and resets screen state when moving between
 * sections. A location request starts from a permission result. It is tracked by one
 * CancellationTokenSource kept in shared Compose state. It ends through a 15 second timeout, a
 * lifecycle pause or dispose, a failure, or completion, and each callback acts only while its own
 * source is still the stored one. An accepted location goes to the overlay, is saved as the last
 * position, and the map zooms to a box reaching 10 km each way from it.
 */
package si.fenvania.app

import android.content.Context
import android.location.Location
import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Handles a location delivered outside the permission-driven request. It acts only while active is
 * set, no busy flag is raised and the view is not released. It accepts only fixes that
 * locationQuality134 grades "ready" or "approximate", and sets a hint message for anything else,
 * including null.
 */
internal fun onLocationFound(
    active: Ref.BooleanRef,
    view: RetainedMapView,
    isBusy: MutableState<Boolean>,
    overlay: MyLocationNewOverlay,
    located: MutableState<Boolean>,
    lastPosition: MutableState<Pair<Double, Double>?>,
    message: MutableState<String?>,
    location: Location?
) {
    if (active.element && !MapHome_lambda_39(isBusy) && !view.isReleased) {
        // Age is in milliseconds: a fix taken 3_500_000_000 ns before now gives 3500. A missing
        // accuracy is passed as NaN so the grader can tell it apart from a real radius.
        if (location != null &&
            locationQuality134(location.latitude, location.longitude, if (location.hasAccuracy()) location.accuracy.toDouble() else Double.NaN, (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000) in listOf("ready", "approximate")
        ) {
            // The map update is queued on the view, and state may change before it runs, so active
            // and released are checked again inside.
            view.post {
                if (active.element && !view.isReleased) {
                    overlay.onLocationChanged(location, overlay.myLocationProvider)
                    MapHome_lambda_239(located, true)
                    MapHome_lambda_6(lastPosition, location.latitude to location.longitude)
                    val center = GeoPoint(location.latitude, location.longitude)
                    // Each edge comes from a point 10 km away at bearing 0, 90, 180 or 270, giving
                    // about a 20 km square around the fix. It is applied without animation and
                    // with a 24 pixel border.
                    view.zoomToBoundingBox(BoundingBox(center.destinationPoint(10000.0, 0.0).latitude, center.destinationPoint(10000.0, 90.0).longitude, center.destinationPoint(10000.0, 180.0).latitude, center.destinationPoint(10000.0, 270.0).longitude), false, 24)
                }
            }
        } else {
            MapHome_lambda_165(message, "Trenutne lokacije še ni mogoče določiti. Poskusi Moja lokacija.")
        }
    }
}

// Cancels a pending location request when the screen is paused or disposed.
internal fun MapHome_lambda_259_lambda_258(
    lifecycle: Lifecycle,
    activeSource: MutableState<CancellationTokenSource?>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Pausing drops any pending request, so a result cannot land while the screen is not resumed.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            MapHome_lambda_254(activeSource)?.cancel()
            MapHome_lambda_255(activeSource, null)
        }
    }
    lifecycle.addObserver(observer)
    // On dispose the observer is removed before the same cancel and clear as a pause, so nothing
    // outlives the effect.
    return scope.onDispose {
        lifecycle.removeObserver(observer)
        MapHome_lambda_254(activeSource)?.cancel()
        MapHome_lambda_255(activeSource, null)
    }
}

/**
 * Timeout body: it acts only if this source is still the current one. If completion already
 * cleared or replaced it, a late firing does nothing.
 */
private fun MapHome_lambda_267_lambda_266_lambda_261(
    source: CancellationTokenSource,
    activeSource: MutableState<CancellationTokenSource?>,
    message: MutableState<String?>
) {
    if (MapHome_lambda_254(activeSource) == source) {
        source.cancel()
        MapHome_lambda_255(activeSource, null)
        MapHome_lambda_165(message, "Pridobivanje lokacije je poteklo. Poskusi znova.")
    }
}

/**
 * Success handler. It repeats the start-time guards and adds that the view is not released,
 * because the result arrives later. Any mismatch silently ignores the fix.
 */
private fun MapHome_lambda_267_lambda_266_lambda_262(
    source: CancellationTokenSource,
    view: RetainedMapView,
    lifecycle: Lifecycle,
    overlay: MyLocationNewOverlay,
    activeSource: MutableState<CancellationTokenSource?>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    lastPosition: MutableState<Pair<Double, Double>?>,
    location: Location?
) {
    if (MapHome_lambda_254(activeSource) == source && !view.isReleased && !MapHome_lambda_39(busy) && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        if (location == null) {
            MapHome_lambda_165(message, "Lokacije ni mogoče določiti. Poskusi znova.")
            return
        }
        val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        val quality = locationQuality134(location.latitude, location.longitude, if (location.hasAccuracy()) location.accuracy.toDouble() else Double.NaN, ageMs)
        // Only "invalid" and "stale" are rejected here. Every other grade, "approximate" included,
        // moves the map.
        when (quality) {
            "invalid" -> MapHome_lambda_165(message, "Lokacijski podatek ni veljaven. Poskusi znova.")
            "stale" -> MapHome_lambda_165(message, "Lokacija je zastarela. Poskusi znova.")
            else -> {
                MapHome_lambda_6(lastPosition, location.latitude to location.longitude)
                overlay.onLocationChanged(location, overlay.myLocationProvider)
                val center = GeoPoint(location.latitude, location.longitude)
                val box = BoundingBox(center.destinationPoint(10000.0, 0.0).latitude, center.destinationPoint(10000.0, 90.0).longitude, center.destinationPoint(10000.0, 180.0).latitude, center.destinationPoint(10000.0, 270.0).longitude)
                // Unlike the passive path, this zoom is animated.
                view.zoomToBoundingBox(box, true, 24)
                // Accuracy is rounded up: 12.3 becomes "±13 m". A radius above 100 m appends the
                // approximate-location note.
                val accuracy = "±${ceil(location.accuracy.toDouble()).toInt()} m"
                val proximity = if (location.accuracy > 100f) " · ${tr("Lokacija je približna.")}" else ""
                MapHome_lambda_165(message, "${tr("Zemljevid je premaknjen na tvojo lokacijo.")} ${tr("Natančnost")}: $accuracy$proximity")
            }
        }
    }
}

/**
 * Failure handler. It only reports the error when the source still matches, and leaves clearing to
 * the completion handler.
 */
private fun MapHome_lambda_267_lambda_266_lambda_264(
    source: CancellationTokenSource,
    activeSource: MutableState<CancellationTokenSource?>,
    message: MutableState<String?>,
    it: Exception
) {
    if (MapHome_lambda_254(activeSource) == source) {
        MapHome_lambda_165(message, "Lokacije ni mogoče določiti. Poskusi znova.")
    }
}

/**
 * Completion handler. It always removes the pending timeout, but clears the stored source only if
 * it is still this one, so a newer request is not dropped.
 */
private fun MapHome_lambda_267_lambda_266_lambda_265(
    view: RetainedMapView,
    runnable: Runnable,
    source: CancellationTokenSource,
    activeSource: MutableState<CancellationTokenSource?>,
    it: Task<Location>
) {
    view.removeCallbacks(runnable)
    if (MapHome_lambda_254(activeSource) == source) {
        MapHome_lambda_255(activeSource, null)
    }
}

/**
 * Runs with the permission result map. Any single grant, for example coarse without fine, is
 * enough to proceed.
 */
internal fun MapHome_lambda_267_lambda_266(
    lifecycle: Lifecycle,
    view: RetainedMapView,
    context: Context,
    message: MutableState<String?>,
    activeSource: MutableState<CancellationTokenSource?>,
    busy: MutableState<Boolean>,
    overlay: MyLocationNewOverlay,
    lastPosition: MutableState<Pair<Double, Double>?>,
    result: Map<String, Boolean>
) {
    if (result.values.any { it }) {
        // Returns without a message if a request is already pending, a busy flag is set or the
        // screen is below RESUMED, so repeated taps do not stack requests.
        if (MapHome_lambda_254(activeSource) != null || MapHome_lambda_39(busy) || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val source = CancellationTokenSource()
        // The source is stored before the call so that every callback and the timeout can match
        // against it.
        MapHome_lambda_255(activeSource, source)
        MapHome_lambda_165(message, "Pridobivanje lokacije …")
        // Gives up on the request if no result arrives within 15 seconds.
        val timeout = Runnable { MapHome_lambda_267_lambda_266_lambda_261(source, activeSource, message) }
        view.postDelayed(timeout, 15_000)
        try {
            LocationServices.getFusedLocationProviderClient(context).getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, source.token).addOnSuccessListener { location ->
                MapHome_lambda_267_lambda_266_lambda_262(source, view, lifecycle, overlay, activeSource, busy, message, lastPosition, location)
            }.addOnFailureListener {
                MapHome_lambda_267_lambda_266_lambda_264(source, activeSource, message, it)
            }.addOnCompleteListener {
                MapHome_lambda_267_lambda_266_lambda_265(view, timeout, source, activeSource, it)
            }
        } catch (e: SecurityException) {
            view.removeCallbacks(timeout)
            source.cancel()
            MapHome_lambda_255(activeSource, null)
            MapHome_lambda_165(message, "GPS ni dovoljen.")
        }
    } else {
        MapHome_lambda_165(message, "Dostop do lokacije ni dovoljen. Dovoljenje preveri v nastavitvah.")
    }
}

/**
 * These one-line helpers read or write a single Compose state value, so callers elsewhere can
 * share the same state objects.
 */
private fun MapHome_lambda_272(state: MutableState<Boolean>): Boolean = state.value

internal fun MapHome_lambda_273(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun MapHome_lambda_276(state: MutableState<Long?>): Long? = state.value

private fun MapHome_lambda_282(state: MutableState<Boolean>): Boolean = state.value

private fun MapHome_lambda_283(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun MapHome_lambda_286(state: MutableIntState): Int = state.intValue

private fun MapHome_lambda_290(state: MutableState<Boolean>): Boolean = state.value

private fun MapHome_lambda_291(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun MapHome_lambda_294(state: MutableState<Boolean>): Boolean = state.value

internal fun MapHome_lambda_295(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MapHome_lambda_298(state: MutableState<Boolean>): Boolean = state.value

private fun MapHome_lambda_299(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun MapHome_lambda_302(state: MutableState<Boolean>): Boolean = state.value

internal fun MapHome_lambda_303(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Switches the screen to a section named by destination. The reset is handed to
 * coordinator.request rather than run directly.
 */
internal fun navigate132(
    settings: RuntimeSettings,
    coordinator: ExitCoordinator134,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    action: JournalAction134,
    isDetailOpen: MutableState<Boolean>,
    isMapVisible: MutableState<Boolean>,
    isListOpen: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    isFilterOpen: MutableState<Boolean>,
    selectedWater: MutableState<MapWater?>,
    selectedLake: MutableState<Lake?>,
    showAbout: MutableState<Boolean>,
    showCatalog: MutableState<Boolean>,
    showStatistics: MutableState<Boolean>,
    showPublic: MutableState<Boolean>,
    showJournal: MutableState<Boolean>,
    navigationCount: MutableIntState,
    destination: String,
    journalModeOverride: String? = null
) {
    // When the catalog is hidden, a "catalog" request becomes "map", which clears every section
    // flag below.
    val normalizedDestination = if (destination == "catalog" && settings.hide_catalog) "map" else destination
    coordinator.request {
        isDetailOpen.value = false
        isMapVisible.value = true
        isListOpen.value = false
        // Navigation always closes detail, list and filter, clears the selection and returns the
        // index to 0 before choosing a section.
        selectedIndex.intValue = 0
        isFilterOpen.value = false
        selectedWater.value = null
        selectedLake.value = null
        manager.clearFocus(force = false)
        controller?.hide()
        showAbout.value = normalizedDestination == "about"
        showCatalog.value = normalizedDestination == "catalog"
        showStatistics.value = normalizedDestination == "statistics"
        // "journal" turns on both showPublic and showJournal, while "public" turns on only
        // showPublic. Any unknown destination leaves all five flags false.
        showPublic.value = normalizedDestination == "public" || normalizedDestination == "journal"
        showJournal.value = normalizedDestination == "journal"
        // Counts every navigation, e.g. 3 becomes 4, even when the destination does not change.
        navigationCount.intValue += 1
        // A journal mode is passed to action.request only when an override is given.
        journalModeOverride?.let(action::request)
    }
}

/**
 * Every location callback compares against this value to tell whether its request is still the
 * live one.
 */
internal fun MapHome_lambda_254(state: MutableState<CancellationTokenSource?>): CancellationTokenSource? = state.value

private fun MapHome_lambda_255(state: MutableState<CancellationTokenSource?>, value: CancellationTokenSource?) {
    state.value = value
}

private fun MapHome_lambda_39(state: MutableState<Boolean>): Boolean = state.value

private fun MapHome_lambda_239(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MapHome_lambda_6(state: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>?) {
    state.value = value
}

private fun MapHome_lambda_165(state: MutableState<String?>, value: String?) {
    state.value = value
}
