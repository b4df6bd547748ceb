/*
 * Handles taps on water markers and, at maximum zoom, fans an overlapping cluster out into rings
 * so each marker can be tapped. onSingleTapConfirmed computes the fanned screen positions and
 * stores them in spread with a signature of zoom and center, and draw paints a stem and icon for
 * each. Both methods compare signatures first, so any pan or zoom discards the fan.
 */
package si.fenvania.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.view.MotionEvent
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Tap handling for water markers. At maximum zoom, a tapped cluster of nearby
 * markers is spread out in rings around the tapped marker so each can be chosen.
 */
class WaterTouch1226(
    private val waters: List<MapWater>,
    private val flowing: (MapWater) -> Boolean,
    private val select: (MapWater) -> Unit,
) : Overlay() {
    /**
     * Fanned-out waters with their displaced screen positions in pixels; empty when no fan is
     * shown.
     */
    private var spread = emptyList<Pair<MapWater, Point>>()
    /**
     * Zoom and center signature the fan was built for.
     */
    private var view = ""

    private fun signature(map: MapView) = "${map.zoomLevelDouble}:${map.mapCenter.latitude}:${map.mapCenter.longitude}"

    private fun clearMoved(map: MapView) {
        val next = signature(map)
        // Panning or zooming makes the stored pixel positions stale, so the fan is dropped.
        if (view != next) {
            spread = emptyList()
            view = next
        }
    }

    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        if (shadow) return
        clearMoved(map)
        val stem = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(49, 94, 66)
            strokeWidth = map.resources.displayMetrics.density
        }
        spread.forEach { (water, at) ->
            val origin = map.projection.toPixels(GeoPoint(water.lat, water.lon), null)
            // The stem joins the marker's true position to its fanned position.
            canvas.drawLine(origin.x.toFloat(), origin.y.toFloat(), at.x.toFloat(), at.y.toFloat(), stem)
            waterIcon1226(map.context, flowing(water)).apply {
                val half = intrinsicWidth / 2
                setBounds(at.x - half, at.y - half, at.x + half, at.y + half)
            }.draw(canvas)
        }
    }

    override fun onSingleTapConfirmed(event: MotionEvent, map: MapView): Boolean {
        clearMoved(map)
        val density = map.resources.displayMetrics.density
        if (spread.isNotEmpty()) {
            // Only the closest fanned marker within 22 dp counts as a hit.
            val hit = spread.minByOrNull { distance(event, it.second) }?.takeIf {
                distance(event, it.second) <= 22 * density
            }
            // Any tap closes the fan; a miss then continues to normal hit testing below.
            spread = emptyList()
            map.invalidate()
            if (hit != null) {
                select(hit.first)
                return true
            }
        }
        val pins = waters.filter { it.lat.isFinite() && it.lon.isFinite() }.map {
            it to map.projection.toPixels(GeoPoint(it.lat, it.lon), null)
        }
        val first = pins.minByOrNull { distance(event, it.second) } ?: return false
        if (distance(event, first.second) > 22 * density) return false
        val cluster = pins.filter {
            // Markers within 44 dp of the tapped one, including itself, form the cluster.
            hypot((it.second.x - first.second.x).toDouble(), (it.second.y - first.second.y).toDouble()) < 44 * density
        }
        // Below maximum zoom, or with nothing overlapping, the nearest marker is selected
        // directly.
        if (map.zoomLevelDouble < map.maxZoomLevel || cluster.size <= 1) {
            select(first.first)
            return true
        }
        val moved = buildList {
            var ring = 1
            while (size < cluster.size) {
                val radius = 48f * ring * density
                // Ring n holds at most floor(2πn) markers at radius 48n dp, so ring 1 holds 6 and
                // ring 2 holds 12; the last ring takes only what remains.
                val count = minOf(floor(ring * 2 * PI).toInt(), cluster.size - size)
                repeat(count) { index ->
                    val angle = -PI / 2 + 2 * PI * index / count
                    // Each add grows size, so cluster[size] is always the next unplaced marker.
                    add(cluster[size].first to Point(
                        (first.second.x + radius * cos(angle)).toInt(),
                        (first.second.y + radius * sin(angle)).toInt(),
                    ))
                }
                ring++
            }
        }
        val minX = moved.minOf { it.second.x }
        val maxX = moved.maxOf { it.second.x }
        val minY = moved.minOf { it.second.y }
        val maxY = moved.maxOf { it.second.y }
        // Keep the spread markers inside the visible map.
        val shiftX = when {
            // With density 2 and a leftmost x of 10, the fan shifts right by 34 px; if both edges
            // overflow, the left or top edge wins.
            minX < 22 * density -> 22 * density - minX
            maxX > map.width - 22 * density -> map.width - 22 * density - maxX
            else -> 0f
        }.roundToInt()
        val shiftY = when {
            minY < 22 * density -> 22 * density - minY
            maxY > map.height - 22 * density -> map.height - 22 * density - maxY
            else -> 0f
        }.roundToInt()
        // Offsets the Points in place, moving the whole fan together.
        moved.forEach { it.second.offset(shiftX, shiftY) }
        spread = moved
        // Stores the current signature so the next draw keeps the fan.
        view = signature(map)
        map.invalidate()
        return true
    }

    /**
     * Straight-line pixel distance between the tap and a screen point.
     */
    private fun distance(event: MotionEvent, point: Point) =
        hypot((event.x - point.x).toDouble(), (event.y - point.y).toDouble()).toFloat()

}
