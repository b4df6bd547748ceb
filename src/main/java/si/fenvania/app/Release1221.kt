/*
 * Three Compose pieces, each with its own remembered state. A button clears reconstructible cached
 * data off the main thread and then shows a status line. A fish species field loads suggestion
 * chips for the selected lake and validates typed text. A grid shows the latest public catches for
 * one water in rows of three. The two loaders rerun only when the lake id or catalog URL changes.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable fun CacheControls1221(context: Context) {
    val scope = rememberCoroutineScope(); var status by remember { mutableStateOf("") }
    // The status text is set only after clearReconstructible returns from the IO dispatcher, so
    // the message never appears before the clearing finishes.
    OutlinedButton(onClick = { scope.launch { withContext(Dispatchers.IO) { PhotoCache1221.clearReconstructible(context) }; status = "Medpomnilnik je počiščen. Ulovi, fotografije v galeriji, nastavitve in prijava so ohranjeni." } }) { Text(tr("Počisti medpomnilnik")) }
    if (status.isNotBlank()) Text(tr(status))
}

@Composable fun SpeciesInput1221(api: SupabaseApi?, auth: String, lake: Lake?, value: String, showError: Boolean = false, onValue: (String) -> Unit) {
    var species by remember { mutableStateOf<List<String>>(emptyList()) }; var status by remember { mutableStateOf("") }
    // Keyed on lake?.id, so choosing another lake reruns the load. The list is emptied first so
    // chips from the previous lake disappear. Without an api or a catalog_url it stops there,
    // leaving no chips.
    LaunchedEffect(lake?.id) {
        species = emptyList(); if (api == null) return@LaunchedEffect; val url = lake?.catalog_url ?: return@LaunchedEffect
        try {
            // Each element of the returned species rows is read as a plain string.
            species = rows(api.waterSpecies(auth, url), "species").map { it.asString }
            // An empty result and a thrown exception both lead to a hint to type the species by
            // hand.
            status = if (species.isEmpty()) "Seznam ni dosegljiv. Vrsto vnesi ročno." else "Predlogi ribiskekarte.si; seznam ni popoln."
        } catch (_: Exception) { status = "Vrsto vnesi ročno." }
    }
    Text(tr("Vrsta ribe"), style = MaterialTheme.typography.titleMedium)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        species.forEach { s -> SuggestionChip(onClick = { onValue(s) }, label = { Text(s) }) }
    }
    // Input is cut to 80 characters, so a pasted 100-character text keeps its first 80. The error
    // shows for an empty field only once the caller sets showError.
    OutlinedTextField(value, { onValue(it.take(80)) }, modifier = Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(tr("Vrsta ribe")) }, placeholder = { Text(tr("Vrsta ribe")) },
        isError = (showError || value.isNotBlank()) && !validFishText134(value),
        supportingText = { if ((showError || value.isNotBlank()) && !validFishText134(value)) Text(tr("Vnesi vrsto ribe brez e-poštnih naslovov.")) })
    Text(tr(status), style = MaterialTheme.typography.labelSmall)
}

@Composable fun RecentWater1221(service: SupabaseApi, auth: String?, catalogUrl: String, limit: Int = 9, onOpen: (String) -> Unit) {
    var rows by remember { mutableStateOf<List<JsonObject>>(emptyList()) }; var loaded by remember { mutableStateOf(false) }
    // Failures are swallowed, but loaded becomes true either way, so the empty-state text covers
    // both no catches and a failed request.
    LaunchedEffect(catalogUrl) { try { rows = service.v1221(auth, "latest", mapOf("catalog_url" to catalogUrl)).asJsonArray.map { it.asJsonObject } } catch (_: Exception) { }; loaded = true }
    Text(tr("Zadnji ulovi te vode"), style = MaterialTheme.typography.titleLarge)
    if (loaded && rows.isEmpty()) Text(tr("Javnih ulovov še ni oziroma trenutno niso dosegljivi."))
    // With the default limit of 9 and 7 rows, the groups are 3, 3 and 1.
    rows.take(limit).chunked(3).forEach { group -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        group.forEach { r -> Card(Modifier.weight(1f).clickable { onOpen(str(r, "photo_path")) }) {
            // The thumbnail is preferred and photo_path is used when it is blank, while a click
            // always opens photo_path.
            Box(Modifier.aspectRatio(1f)) { SharedImage(service, auth, str(r, "thumbnail_path").ifBlank { str(r, "photo_path") }, "fish-photos", str(r, "fish_species"), true) }
            Text(str(r, "fish_species").ifBlank { "Vrsta ni vpisana" }, Modifier.padding(4.dp), style = MaterialTheme.typography.labelSmall)
            // Weight and length appear only when non-blank, for example "2.5 kg · 60 cm", and the
            // line is empty when both are missing.
            Text(listOfNotNull(str(r, "weight_kg").takeIf { it.isNotBlank() }?.let { "$it kg" }, str(r, "length_cm").takeIf { it.isNotBlank() }?.let { "$it cm" }).joinToString(" · "), Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelSmall)
            // Only the first ten characters of caught_at are shown.
            Text(str(r, "nickname") + " · " + str(r, "caught_at").take(10), Modifier.padding(4.dp), style = MaterialTheme.typography.labelSmall)
        } }
        // Weighted spacers pad a short last row, so a group of one gets two spacers and its card
        // keeps one third of the width.
        repeat(3 - group.size) { Spacer(Modifier.weight(1f)) }
    } }
}
