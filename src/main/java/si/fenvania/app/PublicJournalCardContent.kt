/*
 * Renders one public journal entry, given as a JSON row, as a card showing the lake name, a photo,
 * the catch details, the author's nickname with an optional badge, and a button. The card reads
 * the row and writes back into the caller's shared state holders. Tapping the photo stores the row
 * in full. The button sets chosen to the lake in waters whose catalog_url matches the row's.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

@Composable internal fun ColumnScope.PublicJournalCard(row: JsonObject, service: SupabaseApi, auth: String?, full: MutableState<JsonObject?>, waters: MutableState<List<Lake>>, chosen: MutableState<Lake?>) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(row.str("lake_name"), style = MaterialTheme.typography.titleMedium)
        // Prefer the thumbnail, fall back to the full photo
        val light = row.str("thumbnail_path").ifBlank { row.str("photo_path") }
        // Tapping the image puts the whole row into full. The "fish-photos" argument goes straight
        // to SharedImage.
        SharedImage(service, auth, light, "fish-photos", row.str("lake_name"), true) { full.value = row }
        // take(10) keeps only the first ten characters of caught_at, so a 25-character timestamp
        // shows as 10 characters.
        Text("${row.str("fish_species")} · ${row.str("caught_at").take(10)} · ${row.str("weight_kg")} kg · ${row.str("length_cm")} cm")
        // The badge check compares the raw nickname, so a blank nickname shows the fallback text
        // and can still show the badge.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(row.str("nickname").ifBlank { "Anonimno" }); if (row.flag("loyalty") && row.str("nickname") != "Anonimno") LoyaltyBadge1222() }
        // If no lake has a matching catalog_url, firstOrNull returns null and chosen is cleared.
        TextButton(onClick = { chosen.value = waters.value.firstOrNull { it.catalog_url == row.str("catalog_url") } }) { Text(tr("Na vodi") + " ›") }
    }
}
