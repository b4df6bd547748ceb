/*
 * Sorts map waters by name, distance from an origin, or fishing category, and shows a dropdown for
 * choosing the order. The sorter and the composable both pass the requested mode through
 * effectiveWaterOrder134, so an unknown mode, or distance without a valid origin, falls back to
 * name. Equal primary keys are broken by Slovenian collation of name, then manager, then id. The
 * composable keeps only the menu's open flag, and the caller owns the mode through onChange.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.Collator
import java.util.Locale

/**
 * Insertion order sets the menu item order; keys are mode values and values are labels.
 */
val waterOrders134 = linkedMapOf("name" to "Po imenu", "distance" to "Po oddaljenosti", "category" to "Po kategoriji")

/**
 * Rejects null, NaN, infinite and out-of-range values; (46.05, 14.5) passes, while (91.0, 0.0)
 * fails.
 */
fun validWaterOrigin134(p: Pair<Double, Double>?): Boolean = p != null && p.first.isFinite() && p.second.isFinite() && p.first in -90.0..90.0 && p.second in -180.0..180.0

/**
 * ("distance", null) gives "name", ("category", null) stays "category", and an unknown key gives
 * "name".
 */
fun effectiveWaterOrder134(mode: String, origin: Pair<Double, Double>?): String =
    if (mode in waterOrders134 && !(mode == "distance" && !validWaterOrigin134(origin))) mode else "name"

fun sortWaters134(waters: List<MapWater>, mode: String = "name", origin: Pair<Double, Double>? = null): List<MapWater> {
    val selected = effectiveWaterOrder134(mode, origin)
    // PRIMARY strength ignores case and accent differences, so such names tie and fall through to
    // the next key.
    val collator = Collator.getInstance(Locale("sl", "SI")).apply { strength = Collator.PRIMARY }
    data class Row(val water: MapWater, val category: String, val distance: Double)
    val rows = waters.map { w ->
        val category = fishingCategories13(w).sorted().joinToString("+")
        /**
         * Waters with invalid coordinates get infinite distance and sort after all measured ones;
         * origin!! is reached only once origin is known to be valid.
         */
        val distance = if (validWaterOrigin134(Pair(w.lat, w.lon)) && validWaterOrigin134(origin)) distanceKm1225(origin!!, Pair(w.lat, w.lon)) else Double.POSITIVE_INFINITY
        Row(w, category, distance)
    }
    return rows.sortedWith { a, b ->
        val first = when (selected) {
            "distance" -> a.distance.compareTo(b.distance)
            "category" -> when { a.category.isBlank() != b.category.isBlank() -> if (a.category.isBlank()) 1 else -1; else -> a.category.compareTo(b.category) }
            else -> 0
        }
        // Ties fall back to name, then manager, then id
        if (first != 0) first
        else collator.compare(a.water.name, b.water.name).takeIf { it != 0 } ?: collator.compare(a.water.manager, b.water.manager).takeIf { it != 0 } ?: a.water.id.compareTo(b.water.id)
    }.map { it.water }
}

@Composable
fun WaterOrder134(mode: String, origin: Pair<Double, Double>?, onChange: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().testTag("water-order134"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(tr("Razvrsti vode"), style = MaterialTheme.typography.labelMedium)
        Box {
            // getValue cannot throw, because the effective mode is always a key of waterOrders134.
            OutlinedButton({ expanded = true }, Modifier.testTag("water-order134-open")) { Text(tr(waterOrders134.getValue(effectiveWaterOrder134(mode, origin))) + " ▾") }
            DropdownMenu(expanded, { expanded = false }) {
                // The distance item is disabled while the origin is invalid, matching the fallback
                // in effectiveWaterOrder134.
                waterOrders134.forEach { (k, label) ->
                    DropdownMenuItem(text = { Text(tr(label)) }, onClick = { onChange(k); expanded = false }, enabled = !(k == "distance" && !validWaterOrigin134(origin)))
                }
            }
        }
        if (!validWaterOrigin134(origin)) Text(tr("Za razvrščanje po oddaljenosti pridobi svojo lokacijo na zemljevidu."), style = MaterialTheme.typography.bodySmall)
    }
}
