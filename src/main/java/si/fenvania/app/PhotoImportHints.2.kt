/*
 * Reads the capture date, time and GPS position from a photo's EXIF data and offers them in a
 * dismissible Compose panel. It also flags catch rows that look like duplicates of a new entry.
 * The composable reads hints on the IO dispatcher whenever the URI changes, and hides itself after
 * either button is pressed. possibleDuplicate works on its own, comparing lake, species, weight,
 * length and catch time.
 */
package si.fenvania.app

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads EXIF date, time and GPS position; any failure yields empty hints.
fun readPhotoHints(context: Context, uri: Uri): PhotoHints = runCatching {
    context.contentResolver.openInputStream(uri)?.use { input ->
        val exif = ExifInterface(input)
        val rawDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        // Only the fixed 19-character "YYYY:MM:DD HH:MM:SS" form passes. Its first ten characters
        // become a YYYY-MM-DD date, and characters 11 to 15 become the HH:MM time.
        val parsed = rawDate?.takeIf { it.matches(Regex("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}")) }
        val coords = FloatArray(2)
        // getLatLong fills coords with latitude and then longitude, and returns false when the GPS
        // tags are absent. Both coordinates then stay null.
        val hasCoords = exif.getLatLong(coords)
        PhotoHints(
            parsed?.take(10)?.replace(':', '-'),
            parsed?.substring(11, 16),
            if (hasCoords) coords[0].toDouble() else null,
            if (hasCoords) coords[1].toDouble() else null,
        )
    } ?: PhotoHints()
}.getOrDefault(PhotoHints())

@Composable
fun PhotoImportHints(context: Context, uri: Uri?, onUse: (PhotoHints) -> Unit) {
    // Keying remember on uri resets the hints and the visibility for each new photo, so a
    // dismissed panel appears again for the next image.
    var hints by remember(uri) { mutableStateOf(PhotoHints()) }
    var visible by remember(uri) { mutableStateOf(true) }
    LaunchedEffect(uri) {
        hints = if (uri == null) PhotoHints() else withContext(Dispatchers.IO) { readPhotoHints(context, uri) }
    }
    // The panel is skipped when neither a date nor a latitude was read. A time is never set
    // without a date.
    if (!visible || (hints.date == null && hints.latitude == null)) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Null parts are dropped, and the rest are joined with a middle dot.
        Text("${tr("Podatki s fotografije")}: ${listOfNotNull(hints.date, hints.time, hints.latitude?.let { "$it, ${hints.longitude}" }).joinToString(" · ")}")
        Text(tr("Pred uporabo preveri datum, čas in lokacijo."))
        OutlinedButton({ onUse(hints); visible = false }) { Text(tr("Uporabi podatke")) }
        TextButton({ visible = false }) { Text(tr("Prezri podatke")) }
    }
}

// True when a row on the same lake with the same species, weight and length was caught within five minutes.
fun possibleDuplicate(rows: List<CatchItem>, lakeId: Int, instant: String, species: String, weight: Double?, length: Double?): Boolean =
    rows.any { row -> row.lake_id == lakeId && (row.fish_species ?: "").trim().equals(species.trim(), true) &&
        weight != null && row.weight_kg != null && abs(weight - row.weight_kg) < 0.001 && row.length_cm == length &&
        runCatching { abs(Duration.between(Instant.parse(row.caught_at), Instant.parse(instant)).seconds) <= 5 * 60 }.getOrDefault(false) }
