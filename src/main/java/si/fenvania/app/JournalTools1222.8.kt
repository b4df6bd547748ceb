/*
 * Builds a public catch journal screen in Compose with four parts: a strip of the latest catches,
 * a filter card, a paged list of public catches and a searchable list of standing waters.
 * PublicJournalTools1222 owns the state. The filter card writes a PublicJournalFilter1222 into
 * shared state, and each change of that value restarts a debounced load. That load asks the server
 * for a page and then narrows it locally by water type and fish. Tapping a catch stores its row in
 * a shared holder that opens CatchDetailDialog1222. Tapping a water stores the lake, and the whole
 * screen then switches to SharedWaterScreen until it is closed. Likes and saving a shared catch
 * are server RPC calls whose failures are swallowed, except the save in the latest-catch cards,
 * which shows a toast.
 */
package si.fenvania.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

/**
 * The filter is compared by value. load uses that equality to drop a page whose filter changed
 * mid-request, and the screen keys its debounced reload on it, so changing any field, order
 * included, starts a new load.
 */
internal data class PublicJournalFilter1222(
    val month: String? = null,
    val catchType: String? = null,
    val region: String? = null,
    val technique: String? = null,
    val water: String = "",
    val species: String = "",
    val query: String = "",
    val manager: String = "",
    val order: String = "sort_date.desc,sort_time.desc,catch_id.desc",
)

/**
 * A blank token makes auth null, and every call below receives that null as it stands.
 */
@Composable
fun PublicJournalTools1222(service: SupabaseApi, context: Context, token: String) {
    /**
     * Text of the lower "Revir/voda" field; it narrows only the water list at the bottom, locally,
     * and is never sent to the server.
     */
    val query = remember { mutableStateOf("") }
    /**
     * Maps a catalog source address to its manager, so the water search can also match on the
     * manager's name.
     */
    val waterManagers134 = remember { mutableStateOf(emptyMap<String, String>()) }
    val auth = token.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    val scope = rememberCoroutineScope()
    val f = remember { mutableStateOf(PublicJournalFilter1222()) }
    val rows = remember { mutableStateOf(emptyList<JsonObject>()) }
    /**
     * Counts the raw rows the server returned, before the local water and fish narrowing, so it is
     * the next page's offset and not the size of rows.
     */
    val fetched = remember { mutableStateOf(0) }
    val latest = remember { mutableStateOf(emptyList<JsonObject>()) }
    val waters = remember { mutableStateOf(emptyList<Lake>()) }
    /**
     * While non-null, the whole screen is replaced by that water's screen.
     */
    val open = remember { mutableStateOf<Lake?>(null) }
    /**
     * Starts as a loading message, is cleared after a successful page, or holds an exception
     * message; it is also exposed as the list's state description.
     */
    val status = remember { mutableStateOf("Nalaganje …") }
    /**
     * Stays true while the last page had rows, so when the rows run out exactly at a page end, one
     * more press returns an empty page and hides the button.
     */
    val more = remember { mutableStateOf(false) }
    /**
     * True while a page loads; it disables the load-more button.
     */
    val busy = remember { mutableStateOf(false) }
    /**
     * The catch whose detail dialog is open, or null; the cards set it and the dialog clears it.
     */
    val full = remember { mutableStateOf<JsonObject?>(null) }

    // Loads one page of public catches; reset starts again from the first page.
    suspend fun load(reset: Boolean) {
        // Set before the request; the finally block clears it after success, error or a stale-page
        // return.
        busy.value = true
        try {
            // Captured once, so the request and the local narrowing use the same values and the
            // filter can be compared after the request returns.
            val filter = f.value
            // The next page starts after the rows the server already gave. For example, with 100
            // rows fetched, the request asks for offset 100.
            val offset = if (reset) 0 else fetched.value
            // "Mesečni" keeps the catches of the last [month] months; a fish chip is the species when none is typed.
            val from = filter.month?.takeIf { filter.catchType == "month" }?.let { LocalDate.now().minusMonths(it.toLong()).toString() }.orEmpty()
            // Example: species blank and chip "Lipan" make the server search for species "Lipan".
            // With "Mesečni", month "1" sets from to today's ISO date minus one month; otherwise
            // from is empty.
            val search = JournalFilter1222(water = filter.water, species = filter.species.ifBlank { filter.technique.orEmpty() }, from = from)
            // The response is read as a JSON array of objects; any other shape throws and ends in
            // the generic catch below.
            val page = service.v1222(auth, "public", search.payload(offset)).asJsonArray.map { it.asJsonObject }
            // If the filter changed while waiting, the page is stale and is dropped without
            // touching fetched, rows or status.
            if (filter != f.value) return
            // Example: an offset of 100 plus a page of 50 rows sets fetched to 150.
            fetched.value = offset + page.size
            // The water chips keep the standing or the flowing waters of the bundled catalog, and a fish chip
            // beside a typed species keeps that fish too.
            val standing = filter.region?.let { Catalog1224.snapshot(context).nonFlowingUrls }
            // Example: with region "Tekoče vode", a row stays only when its catalog_url is not
            // among the standing URLs. With no region, every row passes this test. A null
            // technique becomes "", which every species contains.
            val shown = page.filter { row ->
                (standing == null || (row.str("catalog_url") in standing) == (filter.region == "Stoječe vode")) &&
                    row.str("species").contains(filter.technique.orEmpty(), ignoreCase = true)
            }
            // A reset replaces the list; a later page is appended, and for each repeated id the
            // first copy is kept.
            rows.value = if (reset) shown else (rows.value + shown).distinctBy { it.str("id") }
            // This is judged on the raw page, so a page that the local filters empty completely
            // still offers more.
            more.value = page.isNotEmpty()
            status.value = ""
        } catch (e: CancellationException) {
            // Rethrown so that a load cancelled by a newer filter ends quietly and writes no
            // message into status.
            throw e
        } catch (e: Exception) {
            // A null message clears the status instead of showing one.
            status.value = e.message ?: ""
        } finally {
            busy.value = false
        }
    }

    /**
     * Runs once while the screen stays composed; the latest catches, the catalog and the water
     * list load in that order, so a failure skips the later steps and leaves its message.
     */
    LaunchedEffect(Unit) {
        try {
            latest.value = service.latestCatches(auth)
            // The bundled catalog snapshot is read on the IO dispatcher.
            val catalog134 = withContext(Dispatchers.IO) { Catalog1224.snapshot(context) }
            val nonFlowing = catalog134.nonFlowingUrls
            // If two waters share a source URL, the later entry's manager wins.
            waterManagers134.value = catalog134.waters.associate { it.first.sourceUrl to it.first.manager }
            // Only standing waters from the shared catalog are listed.
            waters.value = service.v1222(auth, "catalog").asJsonArray
                .map { Gson().fromJson(it, Lake::class.java) }
                .filter { it.catalog_url in nonFlowing }
        } catch (e: Exception) {
            status.value = e.message ?: ""
        }
    }

    /**
     * A new filter cancels this coroutine, whether it is still in the 300 ms wait or already
     * loading, and starts it again, so fast typing ends in one request after a pause; it also runs
     * on first composition.
     */
    LaunchedEffect(f.value) {
        delay(300)
        load(true)
    }

    val lake = open.value
    /**
     * While a water is open nothing else here composes; onClose clears open and brings the list
     * back.
     */
    if (lake != null) {
        // A water without a catalog URL is opened with an empty string.
        SharedWaterScreen(service, context, token, lake.catalog_url ?: "", lake.name, onClose = { open.value = null })
        return
    }

    /**
     * Shown over the list while a row is held; dismissing it clears the holder. DialogProperties
     * lets it ignore the platform's default width.
     */
    full.value?.let { c ->
        Dialog(
            onDismissRequest = { full.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface {
                CatchDetailDialog1222(service, auth, c, full)
            }
        }
    }

    /**
     * The test tag and the state description let tests and accessibility services read the current
     * status.
     */
    LazyColumn(
        modifier = Modifier
            .testTag("public-journal-list")
            .semantics { stateDescription = status.value }
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Javni dnevnik", style = MaterialTheme.typography.headlineSmall)
        }
        // Latest catches are laid out three per row, so 7 catches give rows of 3, 3 and 1. A row wider
        // than the screen scrolls sideways, so each card keeps its width.
        items(latest.value.chunked(3)) { chunk ->
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each card is 230 dp wide, so a row of three can exceed the screen and scroll.
                chunk.forEach { latestCard1222(it, service, auth, full) }
            }
        }
        item {
            // The card writes f directly, and each change triggers the debounced reload above.
            PublicJournalFilters1222(f, busy, more, status)
        }
        // Items are keyed by row id, which the append path keeps unique. Each item's content comes
        // from JournalTools1222ItemCard, called with the item scope and index.
        items(rows.value.size, key = { rows.value[it].str("id") }) { JournalTools1222ItemCard(rows.value, service, auth, full, waters, open)(this, it) }
        if (more.value) {
            item {
                // Loads the next page from the fetched offset; it is disabled while a load runs,
                // so this button cannot send two requests for the same offset.
                Button(
                    onClick = { scope.launch { load(false) } },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(tr("Naloži več")) }
            }
        }
        item {
            JournalInputField1222("Revir/voda", query, Icons.Default.Search, Modifier.fillMaxWidth())
        }
        // A water is listed only if its name contains the filter card's water text (ignoring case)
        // and it also matches this field's query against its name plus its manager.
        val shownWaters = waters.value.filter { water ->
            water.name.contains(f.value.water, ignoreCase = true) &&
                smartMatch1225(water.name + " " + (waterManagers134.value[water.catalog_url] ?: ""), query.value)
        }
        items(shownWaters, key = { it.id }) { water ->
            LakeCatalogRow1222(water, open)
        }
    }
}

@Composable
private fun PublicJournalFilters1222(filter: MutableState<PublicJournalFilter1222>, busy: MutableState<Boolean>, more: MutableState<Boolean>, status: MutableState<String>) {
    // The labels double as filter values: labels ending in "vode" become the region, and the last
    // three become the fish chip.
    val options = listOf(
        "Vsi",
        "Mesečni",
        "Tekoče vode",
        "Stoječe vode",
        "Srna",
        "Lipan",
        "Klen",
    )
    // The highlighted chip lives only here; it starts at "Vsi" and is never read back from the
    // filter.
    val selected = remember { mutableStateOf(options.first()) }
    // Re-created whenever the filter's water changes, so the field follows the filter if it is set
    // elsewhere; species works the same way.
    val water = remember(filter.value.water) { mutableStateOf(filter.value.water) }
    val species = remember(filter.value.species) { mutableStateOf(filter.value.species) }

    // Copies both fields into the shared filter on every change, and on first composition too.
    // That first run replaces the default order, so the filter changes once and the outer load
    // restarts.
    LaunchedEffect(water.value, species.value) {
        filter.value = filter.value.copy(water = water.value, species = species.value, order = "sort_year.desc,sort_month.desc,sort_date.desc")
    }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("public-filters"),
        shape = RoundedCornerShape(30.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Razširjen javni katalog", style = MaterialTheme.typography.titleMedium)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Example: "Mesečni" sets month "1" and catchType "month" and clears region and
                // technique. "Stoječe vode" sets only the region, and "Klen" sets only the
                // technique. "Vsi" clears all four. copy keeps the typed water, species and order.
                items(options) { option ->
                    FilterChip(
                        selected = selected.value == option,
                        onClick = {
                            selected.value = option
                            filter.value = filter.value.copy(
                                month = if (option == "Mesečni") "1" else null,
                                catchType = if (option == "Mesečni") "month" else null,
                                region = if (option.endsWith("vode")) option else null,
                                technique = if (option == "Vsi" || option == "Mesečni" || option.endsWith("vode")) null else option,
                            )
                        },
                        label = { Text(option, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // Both fields take weight 1, so each gets half the row.
                JournalInputField1222("Revir/voda", water, Icons.Default.Search, Modifier.weight(1f))
                JournalInputField1222("Vrsta rib", species, null, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun JournalInputField1222(label: String, value: MutableState<String>, icon: androidx.compose.ui.graphics.vector.ImageVector?, modifier: Modifier) {
    // Each edit writes straight into the given state, which the caller also reads.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        leadingIcon = {
            if (icon != null) Icon(icon, contentDescription = null)
        },
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        singleLine = true,
        modifier = modifier,
    )
}

@Composable
private fun PublicCatchCard1222(row: JsonObject, state: MutableState<JsonObject?>) {
    // Tapping the card puts its row into the given holder.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        onClick = { state.value = row },
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(row.str("water"), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${row.str("sort_date")} · ${row.str("fish")}",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // Example: species "Ščuka", weight "2 kg" and a blank length give "Ščuka · 2 kg"; a
            // blank field adds neither the separator nor its value.
            Text(
                buildString {
                    append(row.str("species"))
                    if (row.str("weight").isNotBlank()) append(" · ").append(row.str("weight"))
                    if (row.str("length").isNotBlank()) append(" · ").append(row.str("length"))
                },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (row.str("bait").isNotBlank()) {
                Text("Vaba: ${row.str("bait")}", style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The state holder is the one that opened the dialog; clearing it closes the dialog.
 */
@Composable
private fun CatchDetailDialog1222(service: SupabaseApi, auth: String?, row: JsonObject, state: MutableState<JsonObject?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val badgeService = AndroidBadgeService.forContext(context)
    // A blank token, meaning signed out, skips the badge load below.
    val token = currentAccessToken(auth)
    // A local count seeded from the row; it is raised only here and never written back into the
    // row.
    val likes = remember { mutableStateOf(row.int("likes_count")) }
    val badge = remember { mutableStateOf("") }
    // Null until verification finishes, and also when the token is rejected; the like button then
    // only shows a sign-in prompt.
    val activeUser = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(auth) { activeUser.value = verifyAccessToken(context, auth) }
    LaunchedEffect(token) {
        if (token.isBlank()) return@LaunchedEffect
        // Any failure shows a fixed message in place of badges.
        runCatching { badgeService.right(context, token) }
            .onSuccess { badge.value = it.badgesText }
            .onFailure { badge.value = "Značke trenutno niso potrebne za branje." }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A row without a water name gets a generic title.
                Text(row.str("water").ifBlank { "Podrobnosti ulova" }, modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
                IconButton(onClick = { state.value = null }) { Icon(Icons.Default.Close, contentDescription = "Zapri") }
            }
        }
        // Blank parts are dropped so separators never double: a row with only fish "Klen" shows
        // just "Klen".
        item { Text(listOf(row.str("sort_date"), row.str("fish"), row.str("species")).filter { it.isNotBlank() }.joinToString(" · ")) }
        item {
            BadgeStrip1222(badge)
            Spacer(Modifier.height(8.dp))
            BadgeWorkoutButton(badgeService, token) { badge.value = it.badgesText }
        }
        item {
            // The heart is filled whenever the count is above zero, whoever gave the likes.
            PrimaryWideButton(
                if (likes.value > 0) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                if (activeUser.value == null) "Za všečke se prijavi" else "Všeč mi je (${likes.value})",
            ) {
                if (activeUser.value == null) return@PrimaryWideButton
                // The count rises before the call, and the call's result is discarded.
                likes.value += 1
                scope.launch { kotlin.runCatching { service.rpc(auth, "like_catch", mapOf("target_id" to row.str("catch_id"))) } }
            }
        }
        item {
            // Both the label and the action follow shared_catch as it was loaded; a missing flag
            // counts as not shared.
            PrimaryWideButton(
                if (row.bool("shared_catch") == true) Icons.Default.PushPin else Icons.Default.Add,
                if (row.bool("shared_catch") == true) "Odstrani iz ujetih ulovov" else "Shrani med ujete ulove",
            ) {
                scope.launch {
                    kotlin.runCatching {
                        if (row.bool("shared_catch") == true) {
                            service.rpc(auth, "remove_shared_catch", mapOf("source_post_id" to row.str("catch_id")))
                        } else {
                            service.rpc(auth, "save_shared_catch", mapOf("source_post_id" to row.str("catch_id")))
                        }
                    }
                    // Runs after the call ends, whether it succeeded or failed, since runCatching
                    // absorbs the error.
                    state.value = null
                }
            }
        }
    }
}

@Composable
private fun LakeCatalogRow1222(lake: Lake, open: MutableState<Lake?>) {
    // Setting open makes the outer screen swap to SharedWaterScreen.
    Card(onClick = { open.value = lake }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("💧", fontSize = 30.sp)
            Column(Modifier.weight(1f)) {
                Text(lake.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Revir · village ribolovci · dostop javno", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
/**
 * Tapping the card opens the same detail dialog through the shared holder.
 */
@Composable private fun latestCard1222(row: JsonObject, service: SupabaseApi, auth: String?, open: MutableState<JsonObject?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var likes by remember { mutableStateOf(row.int("likes_count")) }
    // The signed-in account's id, compared with the catch's owner.
    val you by produceState<String?>(null, auth) { value = verifyAccessToken(ctx, auth) }
    // Until verification finishes, you is null, so the user's own catch briefly shows the like
    // action and the water label instead of the save button.
    val isYou = row.str("user_id") == you
    Card(Modifier.width(230.dp).clickable { open.value = row }, shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the public avatar text, or a fishing-rod emoji when it is blank.
                Box(Modifier.size(34.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) { Text(if (row.str("public_avatar").isBlank()) "🎣" else row.str("public_avatar"), fontSize = 20.sp) }
                Spacer(Modifier.width(8.dp)); Text(if (isYou) "Vaš ulov" else row.str("public_name"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Uses image_path when present and falls back to image_url; the resulting address is
            // shown as text.
            Text(catchImageUrl(row.str("image_path").ifBlank { row.str("image_url") }), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(row.str("water"), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(catchImageUrl(row.str("image_path").ifBlank { row.str("image_url") }), style = MaterialTheme.typography.labelMedium)
            // Trimming removes a dangling separator: fish "Klen" with a blank weight gives "Klen",
            // and a blank fish with weight "2 kg" gives "2 kg".
            Text("${row.str("fish")} · ${row.str("weight")}".trim(' ', '·'), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(row.str("favorite_bait").ifBlank { "Brez vabe" }, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Signed in on someone else's catch, the count rises and an RPC is sent with
                // failures ignored; signed out, a toast asks for sign-in; signed in on the user's
                // own catch, nothing happens.
                TextButton(onClick = { if (auth != null && !isYou) { likes += 1; scope.launch { kotlin.runCatching{service.rpc(auth,"like_catch", mapOf("target_id" to row.str("catch_id")))} } } else if(auth == null) Toast.makeText(ctx, "Za všeč se prijavi", Toast.LENGTH_SHORT).show() }) { Text("♥ $likes") }
                // The user's own catch offers a save that toasts the failure message; other
                // catches show their water name instead.
                if (isYou) Button(onClick = { scope.launch { runCatching { service.saveSharedCatch(auth, mapOf("source_post_id" to row.str("catch_id"))) }.onFailure{Toast.makeText(ctx,it.message,Toast.LENGTH_SHORT).show()} } }, Modifier.weight(1f)) { Text(tr("Dodaj v svoje ulove")) } else Text("📍 ${row.str("water")}", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// The bare token of a "Bearer …" auth; blank when signed out.
private fun currentAccessToken(auth: String?): String = auth?.removePrefix("Bearer ").orEmpty()

// The signed-in account's id, or null when signed out or when the token is no longer accepted.
private suspend fun verifyAccessToken(context: Context, auth: String?): String? =
    auth?.let { runCatching { SupabaseApi().apply { configureLocal(context) }.accountId1222(it) }.getOrNull() }

/**
 * A missing field or JSON null reads as 0.
 */
private fun JsonObject.int(key: String): Int = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0

// Null when the row lacks the field.
private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { !it.isJsonNull }?.asBoolean

// A stored path becomes the address of the photo in the fish-photos bucket; a full address is kept.
private fun catchImageUrl(path: String): String =
    if (path.isBlank() || path.startsWith("http")) path else "${BuildConfig.SUPABASE_URL}/storage/v1/object/public/fish-photos/$path"

@Composable
private fun PrimaryWideButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Full width, with the icon, an 8 dp gap and then the label.
    AppButton13(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}
