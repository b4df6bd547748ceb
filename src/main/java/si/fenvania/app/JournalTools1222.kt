/*
 * Supports the fishing journal screens. It provides a problem-report dialog that previews and then
 * submits a description with an optional photo, and a filter-and-sort pass over catch rows. It
 * also provides CSV and PDF exporters, a reload routine that fills journal state and writes a disk
 * cache, a share dialog that publishes a catch and shows its photo link, and paged loading of
 * public catches. Data moves through Compose MutableState holders that callers pass in; many small
 * functions here only read or write one such holder. Network calls run in coroutines or suspend
 * functions, and blocking work such as reading the photo and writing the cache is moved to
 * Dispatchers.IO.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the report in a coroutine on the given scope and uses busy as the lock. While busy is
 * true, ReportProblemContent disables its buttons and ReportProblem1222 ignores dismiss requests,
 * so a second submit cannot start. On success the form is emptied and returned to the editing
 * step. On failure the form stays as it was, so the user can retry.
 */
private fun submitReport(
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
    context: Context,
    busy: MutableState<Boolean>,
    photo: MutableState<Uri?>,
    description: MutableState<String>,
    status: MutableState<String>,
    review: MutableState<Boolean>,
) {
    scope.launch {
        // Set before the first suspension point, so the controls are disabled during the photo
        // read as well as the network call.
        busy.value = true
        try {
            // Null when no photo is chosen, and that null picks the branch on the next line; the
            // file read stays off the main thread.
            val bytes = photo.value?.let { uri -> withContext(Dispatchers.IO) { photoBytes(context, uri) } }
            // A screenshot goes through the issue-report edge functions; a report without one is stored directly.
            if (bytes != null) api.report1222(auth, description.value, bytes) else api.report1222(null, auth, description.value)
            // Stored untranslated; ReportProblemContent passes status through tr when it shows it.
            status.value = "Prijava je shranjena za administratorja."
            // With review false and description cleared, the preview button stays disabled until
            // ten non-blank characters are typed again.
            review.value = false
            description.value = ""
            photo.value = null
        } catch (e: Exception) {
            // An exception without a message leaves an empty status line, and description, photo
            // and review keep their values.
            status.value = e.message.orEmpty()
        } finally {
            // Runs on success and on failure, so the dialog can always be closed again afterwards.
            busy.value = false
        }
    }
}

// The problem report dialog: holds the form's state and shows ReportProblemContent.
@Composable
fun ReportProblem1222(api: SupabaseApi, auth: String, context: Context, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps these holders across recompositions, and they live only while this dialog
    // stays in composition. They are passed down as holders so that both the content and
    // submitReport can write them.
    val description = remember { mutableStateOf("") }
    val review = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<Uri?>(null) }
    val status = remember { mutableStateOf("") }
    // Tapping outside or pressing back does nothing while a submit is running.
    Dialog(onDismissRequest = { if (!busy.value) onClose() }) {
        Surface { ReportProblemContent(context, scope, api, auth, onClose, description, review, busy, photo, status) }
    }
}

/**
 * Works as a two-step form. Any edit to the text or the photo sets review back to false, so the
 * submit button exists only for the exact text and photo that were previewed. Preparing a preview
 * only flips review; nothing is sent until "Oddaj prijavo" is pressed.
 */
@Composable
private fun ReportProblemContent(
    context: Context,
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
    onClose: () -> Unit,
    description: MutableState<String>,
    review: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    photo: MutableState<Uri?>,
    status: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Prijavi težavo"), style = MaterialTheme.typography.titleLarge)
        // take(4000) silently cuts pasted text at 4000 characters, and every keystroke cancels a
        // prepared preview.
        OutlinedTextField(
            description.value,
            { description.value = it.take(4000); review.value = false },
            Modifier.fillMaxWidth(),
            label = { Text(tr("Opiši težavo")) },
        )
        // Picker is disabled while busy; choosing or clearing a photo also cancels the preview.
        PhotoPickerButtons(context, !busy.value) { photo.value = it; review.value = false }
        PreparedPhotoPreview(context, photo.value)
        // The translated notice still names the old version; show the current one instead
        Text(tr("Pošljejo se samo opis, različica 1.2.2.3 Android in izbrana slika. Prijava je vezana na tvoj račun. GPS, gesla in zasebni ulovi se ne pripenjajo. Pred oddajo preveri, da slika ne razkriva občutljivih podatkov.").replace("1.2.2.3", "1.3.5"))
        // The preview repeats the description and says only whether a photo is attached; the photo
        // itself is shown by PreparedPhotoPreview above.
        if (review.value) {
            Text(
                tr("Predogled") + ": ${description.value}\n1.3.5 Android · ${if (photo.value == null) "brez slike" else "izbrana slika"}"
            )
            AppButton13(
                {
                    submitReport(
                        scope = scope,
                        api = api,
                        auth = auth,
                        context = context,
                        busy = busy,
                        photo = photo,
                        description = description,
                        status = status,
                        review = review,
                    )
                },
                enabled = !busy.value,
            ) { Text(tr("Oddaj prijavo")) }
        } else {
            // Needs at least ten characters after trim. For example, "  kratko  " trims to 6 and
            // keeps the button off, while "Ne dela karta" (13) turns it on.
            AppButton13({ review.value = true }, enabled = description.value.trim().length >= 10 && !busy.value) {
                Text(tr("Pripravi predogled"))
            }
        }
        Text(tr(status.value))
        // Disabled while busy, matching the dismiss guard in ReportProblem1222.
        TextButton(onClose, enabled = !busy.value) { Text(tr("Nazaj")) }
    }
}

/**
 * Keeps a catch only when every active condition holds; text checks are case-insensitive substring
 * matches. The query matches the lake, fish name, notes, species or the notes of the session whose
 * id equals the catch's session_id. Method and bait use the catch's own field first and otherwise
 * fall back to the first details row with the same session_id. Water and species are always
 * tested, but a blank filter is contained in every string, so blank matches all. Dates compare as
 * yyyy-MM-dd strings, which orders the same as the dates.
 */
fun filter1222(
    rows: List<CatchItem>,
    f: JournalFilter1222,
    details: List<JsonObject> = emptyList(),
    sessions: List<JsonObject> = emptyList(),
) = rows.filter { catchItem ->
    val day = runCatching {
        // The local date is taken in fishingZone, so a catch late in the evening UTC can count for
        // the next local day. When caught_at is not an ISO-8601 instant, its first ten characters
        // are used instead.
        Instant.parse(catchItem.caught_at).atZone(fishingZone)
            .toLocalDate().toString()
    }.getOrDefault(catchItem.caught_at.take(10))
    (f.query.isBlank() || listOf(
        catchItem.lake,
        catchItem.fish_name,
        catchItem.notes,
        catchItem.fish_species,
        sessions.firstOrNull { it.str("id") == catchItem.session_id }?.str("notes")
    ).any { it?.contains(f.query, true) == true }) &&
        (f.method.isBlank() || (catchItem.fishing_method
            ?: details.firstOrNull { it.str("session_id") == catchItem.session_id }
                ?.str("fishing_method"))?.contains(f.method, true) == true) &&
        (f.bait.isBlank() || (catchItem.bait ?: details
            .firstOrNull { it.str("session_id") == catchItem.session_id }?.str("bait"))
            ?.contains(
                f.bait,
                true
            ) == true) &&
        catchItem.lake.contains(f.water, true) &&
        (catchItem.fish_species ?: "").contains(f.species, true) &&
        (f.from.isBlank() || day >= f.from) &&
        (f.to.isBlank() || day <= f.to) &&
        (f.weight.isBlank() || (catchItem.weight_kg ?: return@filter false) >=
                (f.weight.replace(',', '.').toDoubleOrNull() ?: Double.POSITIVE_INFINITY))
}.let {
    // Weight sort example: weights 2.5, null, 4.0 come out as 4.0, 2.5, null, because null ranks
    // as negative infinity. Ties are broken by caught_at, newest string first. Any other sort
    // value orders by caught_at alone. Weight filter example: "1,5" becomes 1.5, keeping a 2.0 kg
    // catch and dropping 1.2 kg or no weight. A threshold that cannot be parsed becomes infinity
    // and drops every row.
    if (f.sort == "weight") it.sortedWith(compareByDescending<CatchItem> {
        it.weight_kg ?: Double.NEGATIVE_INFINITY
    }.thenByDescending { it.caught_at })
    else it.sortedByDescending { it.caught_at }
}

/**
 * Wraps Filter1222Content in a titled settings section that carries a test tag and is drawn at 80%
 * opacity when dimmed. The current filter, option lists and change callback go to
 * Filter1222Content, and its Content is called with that object as receiver. Changes come back
 * only through change, so the caller owns the filter state.
 */
@Composable
fun Filter1222(
    f: JournalFilter1222,
    compact: Boolean = false,
    waterOptions: List<String> = emptyList(),
    speciesOptions: List<String> = emptyList(),
    methodOptions: List<String> = emptyList(),
    baitOptions: List<String> = emptyList(),
    extraOptions: List<String> = emptyList(),
    advanced: Boolean = false,
    dimmed: Boolean = false,
    change: (JournalFilter1222) -> Unit,
) = SettingsSection131(
    "Filtri in razvrščanje",
    Modifier.testTag("journal-filters134").alpha(if (dimmed) .8f else 1f),
    content = {
        with(Filter1222Content(
            advanced,
            compact,
            f,
            change,
            baitOptions,
            methodOptions,
            waterOptions,
            speciesOptions,
            extraOptions
        )) { Content() }
    },
)

/**
 * Builds a semicolon-separated table with CRLF row breaks and a fixed Slovenian header. Each row
 * holds the same eight fields in the same order as the header, and null values become empty quoted
 * cells. Cell example: =SUM(A1) becomes "'=SUM(A1)" and a"b becomes "a""b". Leading spaces before
 * the sign still trigger the prefix, and a negative number such as -1.0 is prefixed too.
 */
fun csv1222(rows: List<CatchItem>): String {
    // Quotes every cell and defuses spreadsheet formulas
    fun cell(o: Any?) =
        "\"${
            (o?.toString()
                ?: "").let { if (Regex("^\\s*[=+@-]").containsMatchIn(it)) "'$it" else it }.replace("\"", "\"\"")
        }\""

    // The byte order mark lets spreadsheet programs detect UTF-8, so letters such as č and ž
    // display correctly.
    return "\uFEFF" + (listOf(
        listOf(
            "Datum",
            "Voda",
            "Vrsta",
            "Teža (kg)",
            "Dolžina (cm)",
            "Lovni dan",
            "Vaba",
            "Način ribolova"
        )
    ) + rows.map {
        // Order must stay aligned with the header above; session_id fills the "Lovni dan" column.
        listOf(
            it.caught_at,
            it.lake,
            it.fish_species,
            it.weight_kg,
            it.length_cm,
            it.session_id,
            it.bait,
            it.fishing_method
        )
    }).joinToString("\r\n") { row -> row.joinToString(";", transform = ::cell) }
}

/**
 * Lays the rows out as plain text lines on 595 by 842 point pages, which is A4 in PDF points.
 * There is a title line, then three lines per catch: date and lake, then species, weight and
 * length with "—" for missing values, then a blank spacer. PdfDocument is closed in finally on
 * every path, and an IOException from writeTo reaches the caller.
 */
@Throws(IOException::class)
fun pdf1222(rows: List<CatchItem>): ByteArray {
    val lines = mutableListOf("Ribiški dnevnik · Moja evidenca")
    rows.forEach { row ->
        lines += "${row.caught_at.take(10)} · ${row.lake}"; lines += "${row.fish_species ?: ""} · ${row.weight_kg ?: "—"} kg · ${row.length_cm ?: "—"} cm"; lines += ""
    }
    val doc = PdfDocument()
    return try {
        // Example: 20 rows give 1 + 60 = 61 lines, split into a page of 42 lines and a page of 19.
        lines.chunked(42).forEachIndexed { page, chunk ->
            val p =
                doc.startPage(PdfDocument.PageInfo.Builder(595, 842, page + 1).create())
            // One Paint per page; its text size is changed per line below and restored after each
            // draw.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f; color = 0xff000000.toInt() }
            chunk.forEachIndexed { i, s ->
                val maxWidth = 525f
                // Shrinks in 0.5 steps and stops once the size reaches 7, whatever the width then
                // is.
                var size = 12f
                // Shrink long lines until they fit the page width
                while (paint.measureText(s) > maxWidth && size > 7f) {
                    size -= .5f
                    paint.textSize = size
                }
                p.canvas.drawText(s, 35f, 45f + i * 18, paint)
                // Restores the base size so a shrunken line does not carry over to the next.
                paint.textSize = 12f
            }
            // Each page is finished before the next startPage, because PdfDocument allows only one
            // open page at a time.
            doc.finishPage(p)
        }
        ByteArrayOutputStream().let { out ->
            doc.writeTo(out)
            out.toByteArray()
        }
    } finally {
        doc.close()
    }
}

// State readers and writers used by the journal screen, and the reload routine
// that fetches catches, sessions, lakes and trip details and then caches them.
private fun readJsonA(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun readCatchA(state: MutableState<CatchItem?>): CatchItem? = state.value
private fun readLakes(state: MutableState<List<Lake>>): List<Lake> = state.value
fun readSessionsA(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value
private fun readJsonB(state: MutableState<JsonObject?>): JsonObject? = state.value
private fun readIntA(state: MutableState<Int?>): Int? = state.value
fun readJob(state: MutableState<Job?>): Job? = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readCatchesA(state: MutableState<List<CatchItem>>): List<CatchItem> = state.value
fun readSessionsB(state: MutableState<List<JsonObject>>): List<JsonObject> = state.value
fun readFilter(state: MutableState<JournalFilter1222>): JournalFilter1222 = state.value
fun readText(state: MutableState<String>): String = state.value
private fun readCatchB(state: MutableState<CatchItem?>): CatchItem? = state.value
private fun readCatchC(state: MutableState<CatchItem?>): CatchItem? = state.value
private fun readIntB(state: MutableState<Int?>): Int? = state.value
fun readCatchesB(state: MutableState<List<CatchItem>>): List<CatchItem> = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeCatchesA(state: MutableState<List<CatchItem>>, value: List<CatchItem>) { state.value = value }
fun setLakes(state: MutableState<List<Lake>>, value: List<Lake>) { state.value = value }
fun writeSessionsA(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }
fun writeSessionsB(state: MutableState<List<JsonObject>>, value: List<JsonObject>) { state.value = value }
fun writeText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Order of effects: false is written to loading, and catches and sessions are fetched together.
 * Lakes are then fetched, sessions are enriched with lake names and stored, and trip details are
 * stored. Status is then cleared, true is written to loading, and the cache is written. Without
 * supa, sessions and trips become empty lists. An exception from catches, sessions or lakes
 * reaches the caller, and states written before it keep their new values.
 */
suspend fun reload(
    api: Api,
    token: String,
    loading: MutableState<Boolean>,
    supa: SupabaseApi?,
    catches: MutableState<List<CatchItem>>,
    lakes: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    trips: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    context: Context,
    cacheKey: String
) {
    writeLoading(loading, false)
    // Catches and sessions are fetched side by side.
    val data = parallelJournal(
        { api.catches(token) },
        { supa?.fishingSessions(token) ?: emptyList() }
    )
    writeCatchesA(catches, data.first)
    // Fetched after the parallel pair finishes; a failure here leaves the new catches stored and
    // the old sessions in place.
    val lakeData = api.lakes(token)
    setLakes(lakes, lakeData)
    // With duplicate lake ids, associate keeps the name of the last one.
    val lakeNames = readLakes(lakes).associate { it.id to it.name }

    writeSessionsB(
        sessions,
        data.second.map { session ->
            val enriched = session.deepCopy()
            // Example: lake_id "7" with a known name gets that name. An unknown id keeps the
            // existing lake_name, or "7" if that is blank. A non-numeric id skips the lookup.
            val id = enriched.str("lake_id").toIntOrNull()
            val apiLake = id?.let { lakeNames[it] }
            val currentLake = enriched.str("lake_name")
            // Fall back to the raw lake id when no name is known.
            enriched.addProperty("lake_name", apiLake ?: currentLake.ifBlank { enriched.str("lake_id") })
            enriched
        }
    )
    // A failure here yields an empty list, so missing trip details never abort the reload.
    val tripData = runCatching {
        supa?.featureRows(token, "rd_trip_details") ?: emptyList()
    }.getOrDefault(emptyList())
    writeSessionsA(trips, tripData)
    writeText(status, "")
    writeLoading(loading, true)

    // The cache holds only catches and the enriched sessions, read back from state after it is
    // set, so it matches what the screen shows; lakes and trips are not cached.
    withContext(Dispatchers.IO) {
        val payload = JsonObject()
        payload.add("catches", Gson().toJsonTree(readCatchesA(catches)))
        payload.add("sessions", Gson().toJsonTree(readSessionsB(sessions)))
        DiskCache1224.write(
            context,
            cacheKey,
            payload.toString().toByteArray(Charsets.UTF_8)
        )
    }
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDatePickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeDatePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTimePickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeTimePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTitleText(state: MutableState<String>): String {
    return state.value
}

internal fun readDateText(state: MutableState<String>): String {
    return state.value
}

internal fun readLoadedEntry(state: MutableState<Pair<Map<String, Any>, String>>): Pair<Map<String, Any>, String> {
    return state.value
}

internal fun readTimeText(state: MutableState<String>): String {
    return state.value
}

internal fun readPlaceText(state: MutableState<String>): String {
    return state.value
}

internal fun readSoilText(state: MutableState<String>): String {
    return state.value
}

internal fun readNotesText(state: MutableState<String>): String {
    return state.value
}

internal fun readWeightText(state: MutableState<String>): String {
    return state.value
}

internal fun readLengthText(state: MutableState<String>): String {
    return state.value
}

internal fun readConfirmOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDiscardOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeDiscardOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readStatusText(state: MutableState<String>): String {
    return state.value
}

// Runs the callback only while the discard dialog is closed.
private fun invokeUnlessDiscardOpen(callback: () -> Unit, discardOpen: MutableState<Boolean>) {
    if (!readDiscardOpen(discardOpen)) {
        callback()
    }
}

/**
 * Same guard as invokeUnlessDiscardOpen: while the discard dialog is open the callback is dropped,
 * not deferred.
 */
private fun invokeUnlessDiscardOpenAlt(callback: () -> Unit, discardOpen: MutableState<Boolean>) {
    if (!readDiscardOpen(discardOpen)) {
        callback()
    }
}

// Share dialog for a catch: loads the share preview, shows its details and photo,
// the public link once there is one, and a status line.
@Composable
fun ShareCatch1222(
    service: SupabaseApi,
    auth: String,
    context: Context,
    id: Int,
    onClose: () -> Unit,
) {
    // The preview loads once per id, because LaunchedEffect restarts only when id changes.
    // Publishing and the link are handled by ShareCatch1222Confirm through the shared holders.
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JsonObject?>(null) }
    // The confirm button writes these three, so it gets the state holders.
    val statusState = remember { mutableStateOf("Nalaganje …") }
    var status by statusState
    val urlState = remember { mutableStateOf("") }
    val url by urlState
    val isSharingState = remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        try {
            // asJsonObject throws when the response is not an object; that error lands in status
            // like a network error.
            data = service.v1222(auth, "share_preview", mapOf("id" to id)).asJsonObject
            // Clears the initial "Nalaganje …" text once the preview arrives.
            status = ""
        } catch (error: Exception) {
            status = error.message ?: ""
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Objava ulova")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                data?.let {
                    Text(it.str("lake_name") + " · " + it.str("fish_species") + " · " + it.str("weight_kg") + " kg · " + it.str("length_cm") + " cm")
                    Text(it.str("nickname"))
                    // The notice about first anonymous publishing shows only while the preview
                    // reports the catch as unpublished.
                    if (!it.flag("published")) Text(tr("S potrditvijo bo ta ulov prvič javno objavljen anonimno."))
                }
                Text(tr("Povezava pokaže fotografijo, vodo, datum, vrsto in velikost. E-pošta, natančen GPS in podatki lovnega dne ostanejo zasebni."))
                data?.let { ShareCardEntry134(service, auth, it) }
                // The photo appears only after a link exists, which happens only after a
                // successful confirm for a catch with a photo_path.
                if (url.isNotBlank()) data?.str("photo_path")?.takeIf { it.isNotBlank() }?.let { SharePhoto1224(service, auth, it) }
                // Read-only so the link can be selected and copied but not edited.
                if (url.isNotBlank()) OutlinedTextField(value = url, onValueChange = {}, readOnly = true, label = { Text(tr("Javna povezava")) })
                Text(tr(status))
            }
        },
        confirmButton = {
            ShareCatch1222Confirm(context, scope, service, auth, id, data, isSharingState, urlState, statusState)
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Zapri")) } }
    )
}

// Publishes the catch (anonymously, without a public fish) and then shows its public link: the
// signed link of its photo. A catch without a photo is published and gets no link.
@Composable
private fun ShareCatch1222Confirm(
    context: Context,
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    id: Int,
    data: JsonObject?,
    isSharing: MutableState<Boolean>,
    url: MutableState<String>,
    status: MutableState<String>,
) {
    TextButton(
        onClick = {
            scope.launch {
                isSharing.value = true
                try {
                    // Uses the preview captured at composition: a catch already marked published
                    // skips the publish call and only gets its link.
                    if (!flag(data, "published")) service.v1221(auth, "publish", mapOf("catch_id" to id, "confirmed" to true))
                    val path = str(data, "photo_path")
                    // The link is signed for the "fish-photos" bucket; with an empty photo_path,
                    // url stays blank and no link field is shown.
                    if (path.isNotBlank()) url.value = service.sharedPhotoUrl(auth, path, "fish-photos")
                    status.value = tr("Ulov je objavljen.")
                } catch (e: Exception) {
                    status.value = e.message.orEmpty()
                } finally {
                    isSharing.value = false
                }
            }
        },
        enabled = data != null && !isSharing.value,
    ) { Text(tr("Objavi")) }
}

/**
 * Loads one page of public catches and either replaces or extends rows. The offset is 0 on reset
 * and otherwise the current row count. For example, after two full pages of 200 rows the next
 * request starts at 200, and a reply of 37 rows appends them and sets hasMore to false. On error,
 * rows and hasMore keep their previous values and status shows the message.
 */
internal suspend fun loadJournal(
    api: SupabaseApi,
    token: String,
    loading: MutableState<Boolean>,
    filter: MutableState<JournalFilter1222>,
    rows: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    status: MutableState<String>,
    reset: Boolean,
) {
    loading.value = true
    try {
        val payload = filter.value.payload(if (reset) 0 else rows.value.size)
        val array = api.v1222(token, "public", payload).asJsonArray
        val page = array.map { it.asJsonObject }
        rows.value = if (reset) page else rows.value + page
        // A full page of 100 rows means more may follow.
        hasMore.value = page.size == 100
        // The count text joins the number with a translated label; only the empty case uses a
        // fixed string.
        status.value = if (rows.value.isEmpty()) "Ni zadetkov." else "${rows.value.size} ${tr("javnih ulovov")}"
    } catch (error: Exception) {
        status.value = error.message.orEmpty()
    } finally {
        loading.value = false
    }
}

/**
 * All shapes are fractions of the 26 dp canvas, so the icon scales with its size. The body oval
 * spans 8% to 75% of the width. The tail triangle starts at 65%, overlapping the body, and reaches
 * the right edge at 98%. The dark eye sits at 25% across and 45% down.
 */
@Composable
fun LoyaltyBadge1222() {
    // Small fish icon: body, tail and eye.
    Canvas(Modifier.padding(start = 6.dp).size(26.dp)) {
        val gold = Color(0xFFEABF42)
        drawOval(gold, topLeft = Offset(size.width * 0.08f, size.height * 0.28f), size = Size(size.width * 0.67f, size.height * 0.45f))
        val tail = Path().apply {
            moveTo(size.width * 0.65f, size.height * 0.5f)
            lineTo(size.width * 0.98f, size.height * 0.2f)
            lineTo(size.width * 0.98f, size.height * 0.8f)
            close()
        }
        drawPath(tail, gold)
        drawCircle(Color(0xFF2C3319), radius = size.width * 0.04f, center = Offset(size.width * 0.25f, size.height * 0.45f))
    }
}

// Small functions that store a new value into a Compose state holder for the journal screens.

fun setEditCatch1222Text144(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text147(state: MutableState<String>, value: String) {
	state.value = value
}

/**
 * Accepts null, which clears the stored pair entirely rather than storing an empty map.
 */
fun setEditCatch1222Pair150(state: MutableState<Pair<Map<String, Any>, String>?>, pair: Pair<Map<String, Any>, String>?) {
	state.value = pair
}

fun setEditCatch1222Text154(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text157(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text160(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text163(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text166(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text169(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text178(state: MutableState<String>, value: String) {
	state.value = value
}

private fun setShareCatch1222Json187(state: MutableState<JsonObject?>, obj: JsonObject?) {
	state.value = obj
}

fun setShareCatch1222Text190(state: MutableState<String>, value: String) {
	state.value = value
}

fun setShareCatch1222Text193(state: MutableState<String>, value: String) {
	state.value = value
}

fun setPublicJournalTools1222Text201(state: MutableState<String>, value: String) {
	state.value = value
}

private fun setPublicJournalTools1222Map204(state: MutableState<Map<String, String>?>, map: Map<String, String>?) {
	state.value = map
}

fun setPublicJournalTools1222Filter209(state: MutableState<JournalFilter1222>, filter: JournalFilter1222) {
	state.value = filter
}

private fun setPublicJournalTools1222List212(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

private fun setPublicJournalTools1222List215(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

private fun setPublicJournalTools1222Lakes218(state: MutableState<List<Lake>>, list: List<Lake>) {
	state.value = list
}

fun setPublicJournalTools1222Lake221(state: MutableState<Lake?>, lake: Lake?) {
	state.value = lake
}

private fun setPublicJournalTools1222Text224(state: MutableState<String>, value: String) {
	state.value = value
}

fun setPublicJournalTools1222Json233(state: MutableState<JsonObject?>, obj: JsonObject?) {
	state.value = obj
}

private fun setFavoriteWaters1222Lakes268(state: MutableState<List<Lake>>, list: List<Lake>) {
	state.value = list
}

fun setFavoriteWaters1222Ids271(state: MutableState<Set<Int>>, set: Set<Int>) {
	state.value = set
}

private fun setFavoriteWaters1222Text277(state: MutableState<String>, value: String) {
	state.value = value
}

fun setFavoriteWaters1222Text280(state: MutableState<String>, value: String) {
	state.value = value
}

fun setAccountTools1222List297(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

fun setAccountTools1222List300(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

fun setAccountTools1222List303(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

fun setAccountTools1222Count306(state: MutableState<Int>, count: Int) {
	state.value = count
}

fun setAccountTools1222Text309(state: MutableState<String>, value: String) {
	state.value = value
}

private fun setAccountTools1222Json312(state: MutableState<JsonObject?>, obj: JsonObject?) {
	state.value = obj
}

fun setReportProblem1222Text336(state: MutableState<String>, value: String) {
	state.value = value
}

fun setReportProblem1222Uri339(state: MutableState<Uri?>, uri: Uri?) {
	state.value = uri
}

fun setReportProblem1222Text348(state: MutableState<String>, value: String) {
	state.value = value
}
