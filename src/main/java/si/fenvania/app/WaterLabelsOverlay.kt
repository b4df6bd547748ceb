/*
 * Draws tappable name labels for waters on an osmdroid map, placing them greedily so they never
 * overlap. The constructor filters and orders the candidates once. Each non-shadow draw pass
 * rebuilds `targets` from the labels it actually drew, and `onSingleTapConfirmed` hit-tests
 * against that list, so a tap only matches labels from the most recent pass. The `Paint` objects
 * are shared across passes and resized for screen density on every draw.
 */
package si.fenvania.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent

import kotlin.math.min

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

internal class WaterLabelsOverlay(
    private val waters: List<MapWater>,
    private val selectedId: String?,
    private val onSelect: (MapWater) -> Unit,
) : Overlay() {
    // The selected water goes first so its label gets placed before the others.
    private val candidates = waters
        .filter { it.lat.isFinite() && it.lon.isFinite() }
        .sortedWith(compareBy<MapWater> { it.id != selectedId }.thenBy { it.id })
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        color = Color.rgb(15, 49, 30)
    }
    private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(240, 255, 255, 255) }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(74, 115, 77)
        style = Paint.Style.STROKE
    }
    /**
     * Reused on every iteration because `toPixels` writes the projected position into it.
     */
    private val pixel = Point()
    /**
     * Written by `draw` and read by the tap handler; it is left empty when labels are suppressed
     * by size or zoom, so taps then fall through.
     */
    private val targets = ArrayList<Pair<RectF, MapWater>>()

    override fun onSingleTapConfirmed(event: MotionEvent, map: MapView): Boolean {
        // The first match in drawing order wins, and that order is the priority order of
        // `candidates`.
        val match = targets.firstOrNull { it.first.contains(event.x, event.y) } ?: return false
        onSelect(match.second)
        return true
    }

    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        if (shadow) return
        targets.clear()
        // Skips projection work before the view has been laid out.
        if (map.width == 0 || map.height == 0) return
        val projection = map.projection
        // Both points lie on the vertical middle, so their distance is the visible horizontal
        // span.
        val left = projection.fromPixels(0, map.height / 2)
        val right = projection.fromPixels(map.width, map.height / 2)
        // Labels are only drawn when the visible width is at most 20 km.
        if (GeoPoint(left.latitude, left.longitude).distanceToAsDouble(GeoPoint(right.latitude, right.longitude)) / 1000.0 > 20.0) return
        val density = map.resources.displayMetrics.density
        text.textSize = 12f * density
        border.strokeWidth = density
        val occupied = ArrayList<RectF>()
        val padding = 6f * density
        for (water in candidates) {
            projection.toPixels(GeoPoint(water.lat, water.lon), pixel)
            // Points exactly on the view edge still count as visible.
            if (pixel.x < 0 || pixel.y < 0 || pixel.x > map.width || pixel.y > map.height) continue
            // For example, at width 1080 and density 3, `min(600, 594)` gives 594 px.
            val maxWidth = min(200f * density, map.width * 0.55f)
            val fitted = text.breakText(water.name, true, maxWidth, null)
            // If 20 of 30 characters fit, the label keeps 19 of them plus `"…"`. The ellipsis
            // takes the place of the last fitting character, and at least one character is always
            // kept.
            val label = if (fitted < water.name.length) water.name.take((fitted - 1).coerceAtLeast(1)) + "…" else water.name
            val width = text.measureText(label) + padding * 2
            val height = text.fontMetrics.let { it.descent - it.ascent } + padding * 2
            val distance = 10f * density
            // Candidate positions: right of the point, left of it, then above it.
            val placements = listOf(
                RectF(pixel.x + distance, pixel.y - height / 2, pixel.x + distance + width, pixel.y + height / 2),
                RectF(pixel.x - distance - width, pixel.y - height / 2, pixel.x - distance, pixel.y + height / 2),
                RectF(pixel.x - width / 2, pixel.y - distance - height, pixel.x + width / 2, pixel.y - distance),
            )
            // A placement must stay `padding` inside every view edge and must not touch any
            // earlier label's enlarged box; if none of the three qualifies, the water gets no
            // label.
            val chosen = placements.firstOrNull {
                it.left >= padding && it.top >= padding && it.right <= map.width - padding && it.bottom <= map.height - padding && occupied.none { seen -> RectF.intersects(seen, it) }
            } ?: continue
            val corner = 7f * density
            canvas.drawRoundRect(chosen, corner, corner, background)
            canvas.drawRoundRect(chosen, corner, corner, border)
            // The ascent is negative, so subtracting it puts the baseline low enough for the text
            // top to sit at `padding`.
            canvas.drawText(label, chosen.left + padding, chosen.top + padding - text.fontMetrics.ascent, text)
            targets += RectF(chosen) to water
            // The stored copy is enlarged by 4 dp horizontally and 3 dp vertically to keep a gap
            // between labels, while the tap target keeps the exact drawn box.
            occupied += RectF(chosen).apply { inset(-4f * density, -3f * density) }
            // At most 35 labels are drawn per pass.
            if (occupied.size >= 35) break
        }
    }
}
