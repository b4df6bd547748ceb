package si.fenvania.app

import android.content.Context
import org.osmdroid.views.MapView

/**
 * A MapView that outlives its window: MapHome keeps one instance and hands it to AndroidView again
 * after recomposition, so leaving the window must not tear it down. It is torn down once, by
 * release().
 */
class RetainedMapView(context: Context) : MapView(context) {
    var isReleased = false
        private set

    init {
        // By default osmdroid detaches the map (tile provider, overlays) when it leaves the window.
        setDestroyMode(false)
    }

    /** Frees the tiles held in memory; they are read again from the tile cache on the next draw. */
    fun trimMemory() {
        if (!isReleased) tileProvider.clearTileCache()
    }

    /** Detaches the map for good. Later calls do nothing. */
    fun release() {
        if (isReleased) return
        isReleased = true
        onDetach()
    }
}
