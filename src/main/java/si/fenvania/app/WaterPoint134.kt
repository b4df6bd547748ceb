/*
 * Shows a water point's coordinates as selectable WGS84 text with a copy button, plus the
 * straight-line distance from an origin when one is given. waterPoint134 both validates and
 * formats the point, and the composable draws nothing when it returns null. waterDistance134
 * applies the same check to both endpoints before calling distanceKm1225 and formatting the
 * result. The outcome of a copy is kept as a status string in remembered state.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Locale.ROOT keeps a dot as the decimal separator with six decimals, so 46.05 and 14.5 give
 * "46.050000, 14.500000"; invalid input gives null.
 */
internal fun waterPoint134(lat: Double, lon: Double): String? =
    if (validateWaterCoordinates134(lat, lon).valid) String.format(Locale.ROOT, "%.6f, %.6f", lat, lon) else null

internal fun waterDistance134(lat: Double, lon: Double, origin: Pair<Double, Double>?): String? {
    // A null origin and an invalid point or origin are all treated alike, as no distance to show.
    if (waterPoint134(lat, lon) == null || origin == null || waterPoint134(origin.first, origin.second) == null) return null
    val km = distanceKm1225(lat to lon, origin)
    // Below 1 km the value is rounded to metres, so 0.4567 gives "457 m" and 0.9996 gives "1000
    // m"; otherwise one decimal with a comma, so 12.34 gives "12,3 km".
    return if (km < 1.0) "${(km * 1000).roundToInt()} m" else "${String.format(Locale.ROOT, "%.1f", km).replace('.', ',')} km"
}

@Composable
fun WaterPoint134(water: MapWater, origin: Pair<Double, Double>? = null) {
    val point = waterPoint134(water.lat, water.lon) ?: return
    val clipboard = LocalClipboardManager.current
    // Keyed on point, so a different point clears the status, and an empty status hides the
    // message line.
    var status by remember(point) { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().testTag("water-point134"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Točka vode · WGS84"), style = MaterialTheme.typography.titleSmall)
        SelectionContainer { Text(point) }
        // A failed clipboard write is caught and turned into a status asking the user to select
        // and copy by hand.
        OutlinedButton(
            onClick = { status = try { clipboard.setText(AnnotatedString(point)); "Koordinate vode so kopirane." } catch (_: Exception) { "Kopiranje ni uspelo. Označi in kopiraj koordinate." } },
        ) { Text(tr("Kopiraj koordinate")) }
        if (status.isNotBlank()) Text(tr(status), style = MaterialTheme.typography.bodySmall)
        // A null distance shows a hint to get the user's location first instead of a number.
        val distance = waterDistance134(water.lat, water.lon, origin)
        Text(
            if (distance == null) tr("Za prikaz zračne razdalje najprej pridobi svojo lokacijo na zemljevidu.") else "${tr("Zračna razdalja od zadnje pridobljene lokacije")}: $distance",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
