/*
 * Builds trip summaries from catch records and session detail JSON, and renders Compose views for
 * a trip overview with an expandable timeline, a month calendar for picking journal dates, and
 * per-water statistics. tripSummary134 filters catches by session id and derives the count, weight
 * figures and duration, which TripOverview134 then displays. When expanded, TripOverview134 merges
 * the start time, catch times and end time into one sorted timeline. JournalMonth134 keeps the
 * shown month in remembered state and reports a chosen ISO date, or null, through its callback.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Only finite positive weights are counted, and the total is null rather than 0 when none are
 * known. Example: weights 1.2, null, 0.0 and 3.0 give count 4, knownWeights 2, total 4.2 and max
 * 3.0.
 */
internal fun tripSummary134(sessionId: String, catches: List<CatchItem>, detail: JsonObject?): TripSummary134 {
    val rows = catches.filter { it.session_id == sessionId }
    val weights = rows.mapNotNull { it.weight_kg }.filter { w -> w.isFinite() && w > 0 }
    // A missing or unparsable timestamp, or an end before the start, makes hours null instead of
    // throwing. Whole seconds are used, so 90 minutes gives 1.5.
    val hours = runCatching {
        val start = Instant.parse(detail?.str("started_at"))
        val end = Instant.parse(detail?.str("ended_at"))
        require(!end.isBefore(start))
        Duration.between(start, end).seconds / 3600.0
    }.getOrNull()
    return TripSummary134(rows.size, weights.size, weights.takeIf { it.isNotEmpty() }?.sum(), weights.maxOrNull(), hours)
}

@Composable
fun TripOverview134(session: JsonObject, catches: List<CatchItem>, detail: JsonObject?, onPhoto: (CatchItem) -> Unit) {
    val id = session.str("id")
    val summary = tripSummary134(id, catches, detail)
    // Keyed on the session id, so the expanded flag resets when another session is shown.
    var expanded by remember(id) { mutableStateOf(false) }
    Text("${summary.count} ${tr("ulovov")} · ${summary.hours?.let { "%.1f h".format(Locale.ROOT, it) } ?: tr("Trajanje ni vpisano")}")
    Text("${summary.totalWeight?.let { "${it} kg (${summary.knownWeights})" } ?: tr("Teža ni vpisana")} · ${tr("Najtežji ulov")}: ${summary.maxWeight ?: "—"} kg")
    TextButton(onClick = { expanded = !expanded }) { Text(tr("Časovnica")) }
    // Returning here while collapsed means the timeline and notes are not composed at all.
    if (!expanded) return
    val fmt = DateTimeFormatter.ofPattern("d. M. yyyy HH:mm").withZone(fishingZone)
    // Falls back to the raw value when it is not a parsable instant
    fun time(v: String?) = runCatching { fmt.format(Instant.parse(v)) }.getOrDefault(v)
    val rows = mutableListOf<Triple<String?, String, CatchItem?>>()
    detail?.str("started_at")?.takeIf { it.isNotBlank() }?.let { rows.add(Triple(it, tr("Začetek ribolova"), null)) }
    catches.filter { it.session_id == id }.forEach { rows.add(Triple(it.caught_at, it.fish_species ?: tr("Ulov"), it)) }
    detail?.str("ended_at")?.takeIf { it.isNotBlank() }?.let { rows.add(Triple(it, tr("Konec ribolova"), null)) }
    // Times that fail to parse sort last via Instant.MAX, and sortedBy is stable, so those rows
    // keep their insertion order.
    rows.sortedBy { runCatching { Instant.parse(it.first) }.getOrDefault(Instant.MAX) }.forEach { (at, title, item) ->
        if (item != null) TextButton(onClick = { onPhoto(item) }) { Text("${time(at)} · $title · ${item.weight_kg ?: "—"} kg") } else Text("${time(at)} · $title")
    }
    if (!session.str("notes").isBlank()) Text(session.str("notes"))
}

@Composable
fun JournalMonth134(sessions: List<JsonObject>, onDate: (String?) -> Unit) {
    var month by remember { mutableStateOf(YearMonth.now(fishingZone)) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { month = month.minusMonths(1) }) { Text("◀") }
            Text(month.toString())
            TextButton(onClick = { month = month.plusMonths(1) }) { Text("▶") }
        }
        // Empty cells before the first day, weeks starting on Monday
        val offset = month.atDay(1).dayOfWeek.value - 1
        // Ceiling of filled cells divided by 7. Example: a 31-day month starting on Sunday has
        // offset 6, giving (37 + 6) / 7 = 6 weeks.
        val weeks = ((offset + month.lengthOfMonth()) + 6) / 7
        repeat(weeks) { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                repeat(7) { column ->
                    val day = week * 7 + column - offset + 1
                    if (day !in 1..month.lengthOfMonth()) Spacer(Modifier.weight(1f)) else {
                        val date = month.atDay(day).toString()
                        // A session matches only if its session_date string equals the ISO
                        // yyyy-MM-dd form, and days with no matching session are disabled.
                        val count = sessions.count { it.str("session_date") == date }
                        TextButton(onClick = { onDate(date) }, enabled = count > 0, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) { Text(day.toString() + if (count > 0) "•" else "") }
                    }
                }
            }
        }
        // Passing null clears the date filter.
        TextButton(onClick = { onDate(null) }) { Text(tr("Brez filtra")) }
    }
}

@Composable
fun WaterStatisticsDetails134(w: WaterStatistics134) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the placeholder name of a water with no lake id is translated, and real names are
        // shown as stored.
        val displayName = if (w.lakeId == null && w.name == "Voda ni vpisana") tr(w.name) else w.name
        Text("$displayName · ${w.trips} ${tr("Ribolovi")} · ${w.catches} ${tr("Ulovi")} · ${slNumber(w.hours)} h · ${w.perHour?.let(::slNumber) ?: "—"} ${tr("Ulovi / uro")} · ${w.unknownDuration} × ${tr("Trajanje ni vpisano")}")
        // Blank species names get a placeholder, and an empty list shows a dash.
        Text("${tr("Vrste rib")}: ${w.speciesCounts.joinToString(", ") { "${it.name.ifBlank { tr("Vrsta ni vpisana") }} (${it.count})" }.ifBlank { "—" }}")
        Text("${tr("Povprečna teža")}: ${w.averageWeight?.let { "${slNumber(it)} kg" } ?: "—"} · ${tr("Stehtani ulovi")}: ${w.knownWeights} / ${w.catches}")
    }
}

/**
 * Always two decimals with the sl-SI separator, for example 2.5 becomes "2,50".
 */
private fun slNumber(value: Double): String = String.format(Locale("sl", "SI"), "%.2f", value)
