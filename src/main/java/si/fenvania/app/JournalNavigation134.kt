/*
 * Shows a row of three toggle icon buttons for the journal screen: filters, exports and tools. The
 * caller owns the selection. `selected` names the active key, and `onSelect` receives the key to
 * make active next. Each button's container and icon colors depend on whether its key matches
 * `selected`. Each icon is drawn as vector strokes on a 24dp Canvas, using a 24-unit grid that is
 * scaled to the canvas.
 */
package si.fenvania.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
internal fun JournalNavigation134(selected: String, modifier: Modifier = Modifier.fillMaxWidth(), onSelect: (String) -> Unit) {
    Row(modifier = modifier.testTag("journal-action-navigation134"), horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
        // The key drives selection, test tags and the choice of icon. The label is only used,
        // after passing through tr, as the accessibility description.
        listOf("filters" to "Filtri", "exports" to "Izvoz", "tools" to "Orodja").forEach { (key, label) ->
            val iconColor = if (selected == key) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface
            // Tapping the active button sends an empty string, which clears the selection. Tapping
            // any other button sends its own key.
            FilledTonalIconButton(
                onClick = { onSelect(if (selected == key) "" else key) },
                modifier = Modifier.testTag("journal-action134-$key").size(44.dp).semantics { contentDescription = tr(label) },
                colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = if (selected == key) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Canvas(Modifier.size(24.dp)) {
                    // Maps a point on a 24x24 grid to the canvas size.
                    fun scaled(x: Float, y: Float) = Offset(size.width * x / 24f, size.height * y / 24f)
                    // Any key other than "filters" or "exports" falls to the gear icon, so "tools"
                    // is the only key here that reaches it.
                    when (key) {
                        "filters" -> {
                            // Traces a funnel outline. The top edge runs from x 4 to 20 at y 5 and
                            // narrows to a stem between x 10 and 14. The stem's bottom slants from
                            // y 18 to y 20, and close() joins the last point back to (4,5).
                            val path = Path().apply {
                                moveTo(scaled(4f, 5f).x, scaled(4f, 5f).y)
                                listOf(20f to 5f, 14f to 12f, 14f to 18f, 10f to 20f, 10f to 12f).forEach { (x, y) ->
                                    lineTo(scaled(x, y).x, scaled(x, y).y)
                                }
                                close()
                            }
                            // The stroke width is in dp, converted to pixels, so line thickness
                            // does not scale with the 24-unit grid.
                            drawPath(path, color = iconColor, style = Stroke(width = 1.8f.dp.toPx()))
                        }
                        "exports" -> {
                            // These lines draw a downward arrow: a shaft from y 3 to y 15, plus
                            // two head strokes that meet at the tip (12,15).
                            drawLine(iconColor, scaled(12f, 3f), scaled(12f, 15f), strokeWidth = 1.8f.dp.toPx())
                            drawLine(iconColor, scaled(7f, 10f), scaled(12f, 15f), strokeWidth = 1.8f.dp.toPx())
                            drawLine(iconColor, scaled(12f, 15f), scaled(17f, 10f), strokeWidth = 1.8f.dp.toPx())
                            // The tray is left unclosed, so its top side stays open under the
                            // arrow.
                            val path = Path().apply {
                                moveTo(scaled(4f, 16f).x, scaled(4f, 16f).y)
                                listOf(4f to 21f, 20f to 21f, 20f to 16f).forEach { (x, y) ->
                                    lineTo(scaled(x, y).x, scaled(x, y).y)
                                }
                            }
                            drawPath(path, iconColor, style = Stroke(width = 1.8f.dp.toPx()))
                        }
                        else -> {
                            val path = Path().apply {
                                // Places 32 points evenly around the centre (12,12). Indices where
                                // index % 4 is 1 or 2 sit at radius 10 and the rest at 8, giving 8
                                // teeth. For example, index 1 lies at angle π/16 with radius 10.
                                repeat(32) { index ->
                                    val angle = index * 2 * Math.PI / 32
                                    val radius = if (index % 4 in 1..2) 10.0 else 8.0
                                    val point = scaled((12.0 + cos(angle) * radius).toFloat(), (12.0 + sin(angle) * radius).toFloat())
                                    if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                                }
                                close()
                            }
                            drawPath(path, color = iconColor, style = Stroke(width = 1.5f.dp.toPx()))
                            // The radius is 3 grid units. With no center given, the circle sits at
                            // the canvas centre, matching the gear's (12,12).
                            drawCircle(iconColor, radius = size.width * 3 / 24, style = Stroke(width = 1.5f.dp.toPx()))
                        }
                    }
                }
            }
        }
    }
}
