/*
 * Draws one map marker into a square ARGB bitmap that is 44 dp wide and wraps it in a
 * BitmapDrawable. The inputs choose one of three exclusive branches, each returning early. A
 * non-null count gives a cluster disc with the number. The symbol "circle" gives a small dot.
 * Anything else gives a fish drawn in a 24-unit grid. A single Paint is reused, so every step
 * first sets the style, color and width it needs.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

fun waterIcon1226(
    context: Context,
    flowing: Boolean,
    selected: Boolean = false,
    count: Int? = null,
    symbol: String? = null
): BitmapDrawable {
    val d = context.resources.displayMetrics.density
    // Example: at density 2 this gives an 88 px square.
    val size = (44 * d).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = size / 2f
    // Moving the origin to the centre lets every shape below be drawn around (0, 0).
    canvas.translate(center, center)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    if (count != null) {
        // Cluster marker: the count drawn in a filled circle.
        val r = 18 * d / 2f
        paint.color = Color.WHITE
        // The white disc of radius 9 dp, covered by a dark disc 1 dp smaller, leaves a 1 dp white
        // ring.
        canvas.drawCircle(0f, 0f, r, paint)
        paint.color = Color.rgb(18, 56, 34)
        canvas.drawCircle(0f, 0f, r - d, paint)
        paint.color = Color.WHITE
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 8 * d
        // ascent is negative, so this offset moves the baseline down by half the glyph height and
        // centres the digits vertically.
        canvas.drawText(count.toString(), 0f, -(paint.ascent() + paint.descent()) / 2f, paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    // Because count is checked first, a cluster ignores both symbol and selected.
    if (symbol == "circle") {
        paint.color = Color.rgb(18, 56, 34)
        val r = 5 * d
        canvas.drawCircle(0f, 0f, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = d * if (selected) 1.5f else 0.75f
        paint.color = if (selected) Color.rgb(166, 230, 108) else Color.WHITE
        canvas.drawCircle(0f, 0f, r, paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    // Fish icon; a trout silhouette for the "trout" symbol or, without a symbol, for flowing waters.
    val unit = 24
    // 24 units map onto 12 dp, so one unit is half a dp; the next translate centres the 24-unit
    // box on the origin.
    canvas.scale(12 * d / unit, 12 * d / unit)
    canvas.translate(-unit / 2f, -unit / 2f)
    val fish = Path()
    // Any symbol other than "trout" or "circle", or a null symbol on still water, gives the
    // rounder non-trout fish.
    val fishTrout = symbol == "trout" || (symbol == null && flowing)
    val tail = if (fishTrout) 3f else 4f
    // The tail is a triangle whose tip sits at x = tail, and the body curve then closes back to
    // that same point.
    fish.moveTo(tail, 12f)
    fish.lineTo(0f, 7f)
    fish.lineTo(0f, 17f)
    fish.lineTo(tail, 12f)
    if (fishTrout) {
        fish.quadTo(10f, 5f, 21f, 10f)
        fish.lineTo(24f, 12f)
        fish.lineTo(21f, 14f)
        fish.quadTo(10f, 19f, 3f, 12f)
    } else {
        fish.quadTo(8f, 1f, 18f, 5f)
        fish.quadTo(24f, 7f, 24f, 12f)
        fish.quadTo(24f, 17f, 18f, 19f)
        fish.quadTo(8f, 23f, 4f, 12f)
    }
    fish.close()
    paint.color = if (fishTrout) Color.rgb(16, 57, 80) else Color.rgb(18, 56, 34)
    canvas.drawPath(fish, paint)
    paint.style = Paint.Style.STROKE
    // These widths are in grid units, so 3 units equals 1.5 dp.
    paint.strokeWidth = if (selected) 3f else 1.5f
    paint.color = if (selected) Color.rgb(166, 230, 108) else Color.WHITE
    canvas.drawPath(fish, paint)
    // The style must go back to FILL here, or the fins below would be drawn only as outlines.
    paint.style = Paint.Style.FILL
    val leaping = fishTrout
    val dorsal = Path()
    if (leaping) {
        dorsal.moveTo(9f, 8f)
        dorsal.lineTo(12f, 4f)
        dorsal.lineTo(15f, 8f)
        // The moveTo starts the second fin as a separate subpath instead of joining it to the
        // first.
        dorsal.moveTo(12f, 16f)
        dorsal.lineTo(15f, 20f)
        dorsal.lineTo(17f, 16f)
    } else {
        dorsal.moveTo(7f, 7f)
        dorsal.lineTo(9f, 2f)
        dorsal.lineTo(16f, 3f)
        dorsal.lineTo(19f, 6f)
        dorsal.moveTo(20f, 16f)
        dorsal.lineTo(23f, 20f)
    }
    paint.color = if (leaping) Color.rgb(16, 57, 80) else Color.rgb(18, 56, 34)
    canvas.drawPath(dorsal, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1f
    // The stroke keeps the fin's fill color, so it widens each fin by half a unit on every side.
    canvas.drawPath(dorsal, paint)
    paint.style = Paint.Style.FILL
    paint.color = Color.WHITE
    canvas.drawCircle(20f, 10f, 1f, paint)
    if (fishTrout) {
        // The three spots appear only on the trout, next to the eye at (20, 10).
        canvas.drawCircle(8f, 11f, 0.7f, paint)
        canvas.drawCircle(12f, 10f, 0.7f, paint)
        canvas.drawCircle(15f, 13f, 0.7f, paint)
    }

    return BitmapDrawable(context.resources, bitmap)
}
