/*
 * Renders a catch-history screen with two collapsible sections, per-species personal records and a
 * list of individual fish whose buttons open a dialog of that fish's catches. The composable only
 * reads the rows passed in, and the helpers above it turn those rows into display dates, one
 * specimen's history and a record flag. Ticking exactly two history entries and pressing the
 * compare button fills the comparison state, which opens a full-width dialog showing both photos
 * either stacked or one above the other. Photo taps and the reuse button hand the chosen catch
 * back through onPhoto and onNew.
 */
package si.fenvania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant

/**
 * Instant.parse accepts only ISO-8601 instants with a zone designator and throws on anything else,
 * so every caught_at shown here must be in that form; the day is taken in fishingZone, not in the
 * device zone.
 */
fun historyDate134(iso: String) = Instant.parse(iso).atZone(fishingZone).toLocalDate().toString()
/**
 * Rows match only when both specimen_id and lake_id agree, so the same specimen number in another
 * lake is kept apart. The caught_at strings are sorted in descending lexical order, which puts the
 * newest first only while all of them share one ISO format.
 */
fun specimenHistory134(rows: List<CatchItem>, fish: CatchItem) = if (fish.specimen_id == null) emptyList() else rows.filter { it.specimen_id == fish.specimen_id && it.lake_id == fish.lake_id }.sortedByDescending { it.caught_at }
/**
 * Decides whether a catch beats every other catch of the same species, comparing by weight or by
 * length.
 */
fun newRecords134(previous: List<CatchItem>, c: CatchItem): Boolean {
    // Species names are trimmed and lowercased, so " Pike" and "pike" count as one species; a null
    // or blank name returns false straight away.
    val s = c.fish_species?.trim()?.lowercase().orEmpty()
    if (s.isBlank()) return false
    // The catch itself is excluded by id, and the other rows are not limited to earlier catches.
    val items = previous.filter { it.id != c.id && it.fish_species?.trim()?.lowercase() == s }
    // Each measure counts only if it is finite and above zero. If the other catches weigh 3.2 and
    // 4.0 kg, a 4.5 kg catch returns true, while a NaN or zero weight falls through to the length
    // test. With no other catches of the species the maximum defaults to 0.0, so any valid
    // positive measure counts as a record.
    return (c.weight_kg?.takeIf { it.isFinite() && it > 0.0 }?.let { it > (items.mapNotNull { x -> x.weight_kg }.maxOrNull() ?: 0.0) } == true) || (c.length_cm?.takeIf { it.isFinite() && it > 0.0 }?.let { it > (items.mapNotNull { x -> x.length_cm }.maxOrNull() ?: 0.0) } == true)
}

@Composable
fun FishHistory134(service: SupabaseApi, auth: String, rows: List<CatchItem>, onPhoto: (CatchItem) -> Unit, onNew: (CatchItem) -> Unit) {
    var showIndividuals by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<CatchItem?>(null) }
    var comparison by remember { mutableStateOf<List<CatchItem>>(emptyList()) }
    // Keyed on auth, so the specimen-name map starts empty again whenever the token changes.
    val names = remember(auth) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Names are fetched only while the individuals section is open, and the fetch runs again when
    // the token or the rows change.
    LaunchedEffect(showIndividuals, auth, rows) {
        if (!showIndividuals) return@LaunchedEffect
        // Only lakes that have at least one linked specimen are queried, and each lake is queried
        // once.
        val lakes = rows.filter { it.specimen_id != null }.mapNotNull { it.lake_id }.distinct()
        // A failing lookup for one lake yields no names for it instead of cancelling the others.
        // Names are keyed by specimen id alone, so when two lakes share an id the name from the
        // later lake wins.
        names.value = buildMap {
            lakes.forEach { lake ->
                runCatching { service.specimens(auth, lake) }.getOrNull().orEmpty().forEach { put(it.id, it.name) }
            }
        }
    }
    var showRecords by remember { mutableStateOf(false) }

    SettingsSection131("Osebni rekordi po vrstah") {
        OutlinedButton({ showRecords = !showRecords }) { Text(tr(if (showRecords) "Skrij rekorde" else "Prikaži rekorde")) }
        // Rows with no species are grouped under the empty-string key.
        if (showRecords) rows.groupBy { it.fish_species.orEmpty() }.forEach { (species, fish) ->
            val heaviestItem = fish.filter { (it.weight_kg ?: 0.0) > 0.0 }.maxByOrNull { it.weight_kg ?: 0.0 }
            val longestItem = fish.filter { (it.length_cm ?: 0.0) > 0.0 }.maxByOrNull { it.length_cm ?: 0.0 }
            // A catch that is both the heaviest and the longest is listed once. On ties
            // maxByOrNull keeps the first row in the list.
            listOfNotNull(heaviestItem, longestItem).distinctBy { it.id }.forEach {
                Text("$species · ${it.lake} · ${historyDate134(it.caught_at)} · ${it.weight_kg ?: "—"} kg · ${it.length_cm ?: "—"} cm")
                // Prefers the thumbnail over the full photo here; the history dialog loads
                // photo_path directly.
                it.photo_path?.let { path -> Box(Modifier.fillMaxWidth().height(150.dp), Alignment.TopStart) { SharedImage(service, auth, it.thumbnail_path ?: path, "fish-photos", species, true) { onPhoto(it) } } }
            }
        }
    }

    SettingsSection131("Zgodovina posameznih rib") {
        OutlinedButton({ showIndividuals = !showIndividuals }) { Text(tr(if (showIndividuals) "Skrij posamezne ribe" else "Prikaži posamezne ribe")) }
        if (showIndividuals) {
            // One button per lake and specimen pair, though the label is looked up by specimen id
            // only.
            val individuals = rows.filter { it.specimen_id != null }.distinctBy { it.lake_id to it.specimen_id }
            if (individuals.isEmpty()) Text(tr("Pri vnosu ulova izberi posamezno ribo za povezano zgodovino."))
            individuals.forEach { fish -> OutlinedButton({ selected = fish }) { Text(tr(names.value[fish.specimen_id] ?: "Ribe brez imena")) } }
        }
    }

    selected?.let { fish ->
        val history = specimenHistory134(rows, fish)
        // Keyed on the selected catch's id, so ticked entries are cleared when a different fish is
        // opened.
        val comparing = remember(fish.id) { mutableStateOf(emptySet<Int>()) }
        Dialog(onDismissRequest = { selected = null }) {
            Surface(shape = MaterialTheme.shapes.extraLarge) {
                Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(tr(names.value[fish.specimen_id] ?: "Ribe brez imena"), style = MaterialTheme.typography.titleLarge)
                    if (history.size >= 2) {
                        Text(tr("Izberi dve fotografiji za primerjavo ali obe za interaktivno prekrivanje"))
                        // Enabled only with exactly two ids ticked. The filter keeps history
                        // order, so comparison[0] is always the newer of the two catches.
                        Button({ comparison = history.filter { it.id in comparing.value } }, enabled = comparing.value.size == 2) { Text(tr("Primerjaj fotografije")) }
                    }
                    history.forEachIndexed { index, item ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Ticking adds the id and unticking removes it. More than two may
                                // be ticked, but that disables the compare button.
                                if (history.size >= 2) Checkbox(item.id in comparing.value, { checked -> comparing.value = if (checked) comparing.value + item.id else comparing.value - item.id }, Modifier.padding(end = 4.dp))
                                Text("${historyDate134(item.caught_at)} · ${item.weight_kg ?: "—"} kg · ${item.length_cm ?: "—"} cm", style = MaterialTheme.typography.titleSmall)
                            }
                            // newRecords134 is checked against all rows, not only this specimen's
                            // history.
                            Text("${item.lake} · ${item.fishing_method ?: "—"} · ${if (newRecords134(rows, item)) "nov zapisan rekord" else "zgodovina posamezne ribe"}", style = MaterialTheme.typography.bodySmall)
                            if (item.notes?.isNotBlank() == true) Text(item.notes.orEmpty(), style = MaterialTheme.typography.bodySmall)
                            item.photo_path?.let { path -> Box(Modifier.fillMaxWidth().height(210.dp), Alignment.TopStart) { SharedImage(service, auth, path, "fish-photos", names.value[item.specimen_id] ?: "Ribe brez imena") { onPhoto(item) } } }
                            // Hands the entry to onNew first, then closes the dialog.
                            OutlinedButton({ onNew(item); selected = null }) { Text(tr("Uporabi te podatke za nov ulov")) }
                            // Dividers go only between entries, never after the last one.
                            if (index < history.lastIndex) HorizontalDivider(Modifier.padding(top = 10.dp))
                        }
                    }
                }
            }
        }
    }

    // Opens only with exactly two photos; dismissing clears the list, which closes it.
    // usePlatformDefaultWidth = false lets the surface span the full width.
    if (comparison.size == 2) Dialog(onDismissRequest = { comparison = emptyList() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface {
            // Pri prekrivanju je prva fotografija prosojna.
            var covered by remember { mutableStateOf(false) }
            // The drag offset sits in the dialog's own remembered state, so it starts at zero each
            // time the dialog opens.
            var compareOffset by remember { mutableStateOf(Offset.Zero) }
            Column(Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("Izberi prekrivanje in razmakni prst po leči za optičen pregled primerjave"), color = Color.White, style = MaterialTheme.typography.titleMedium)
                Button({ covered = !covered }, Modifier.fillMaxWidth()) { Text(tr(if (covered) "Prikaži obe fotografiji raztegnjeno" else "Prekrij obe fotografiji v prid optične primerjave")) }
                if (covered) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(390.dp)
                            .clipToBounds()
                            .pointerInput(Unit) { detectTransformGestures { _, pan, zoom, _ -> compareOffset = (compareOffset + pan).copy(x = if (zoom > 1f) 0f else compareOffset.x + pan.x, y = 0f) } },
                        contentAlignment = Alignment.Center
                    ) {
                        // Translating this wrapper moves both stacked photos together.
                        Box(Modifier.graphicsLayer(translationX = compareOffset.x, translationY = compareOffset.y).fillMaxSize()) {
                            // Drawn first, so the older catch sits underneath the semi-transparent
                            // newer one.
                            SharedImage(service, auth, comparison[1].photo_path.orEmpty(), "fish-photos", comparison[1].fish_species.orEmpty(), false, null)
                            Box(Modifier.fillMaxSize().alpha(.48f)) { SharedImage(service, auth, comparison[0].photo_path.orEmpty(), "fish-photos", comparison[0].fish_species.orEmpty(), false, null) }
                        }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The side-by-side view lists the newer catch first.
                        comparison.forEach { photo -> ComparisonPhoto134(service, auth, photo) }
                    }
                }
                Button({ comparison = emptyList() }, Modifier.fillMaxWidth()) { Text(tr("Zapri obrazec")) }
            }
        }
    }
}

/**
 * Shows one comparison photo captioned with its date, weight and length, with missing measures
 * shown as a dash. A null photo path is passed on as an empty string.
 */
@Composable
private fun ComparisonPhoto134(api: SupabaseApi, s: String, item: CatchItem) {
    Column {
        SharedImage(api, s, item.photo_path.orEmpty(), "fish-photos", item.lake)
        Text("${historyDate134(item.caught_at)} · ${item.weight_kg ?: "—"} kg · ${item.length_cm ?: "—"} cm")
    }
}
