package si.fenvania.app

import androidx.compose.runtime.State
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/** Forwards map taps and long presses to the current callbacks. */
class MapHomeEventsReceiver internal constructor(
    private val tapPointState: State<(GeoPoint) -> Boolean>,
    private val clearSelectionState: State<() -> Unit>,
    private val manualCallbackState: State<(GeoPoint) -> Unit>,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        // A false result means the tap selected nothing, so any previous selection is cleared.
        if (!tapPointState.value(p)) clearSelectionState.value()
        // Returning true marks the tap as handled by this receiver.
        return true
    }

    override fun longPressHelper(p: GeoPoint): Boolean {
        // Manual points are only accepted inside the supported map bounds.
        if (p.latitude in 45.4..46.95 && p.longitude in 13.35..16.65) manualCallbackState.value(p)
        // The long press is reported as handled even when it falls outside the bounds and is
        // ignored.
        return true
    }
}
