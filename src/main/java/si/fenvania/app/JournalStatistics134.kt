/*
 * Joins fishing sessions, their detail records and catch rows by session id to build per-water
 * statistics, a filtered session list for export, and a CSV journal. waterStatistics134 runs two
 * passes over one shared map of groups: sessions add trips and fished hours, then catch rows add
 * catch counts, species tallies and a running mean weight. journalCsv134 writes a header, then one
 * line per session, then one per catch, passing every cell through csvCell134.
 */
package si.fenvania.app

import com.google.gson.JsonObject
import java.text.Collator
import java.time.Duration
import java.time.Instant
import java.util.Locale

fun waterStatistics134(
    sessions: List<JsonObject>,
    rows: List<CatchItem>,
    details: List<JsonObject>
): List<WaterStatistics134> {
    // Per-water accumulator: timed counts catches from sessions with a positive duration, unknown
    // counts sessions without one, and known counts the weights that feed the running mean.
    data class Group(
        val lakeId: Int?,
        val name: String,
        var trips: Int = 0,
        var catches: Int = 0,
        var hours: Double = 0.0,
        var timed: Int = 0,
        var unknown: Int = 0,
        var known: Int = 0,
        var mean: Double? = null,
        val species: LinkedHashMap<String, SpeciesCount134> = linkedMapOf()
    )

    // Zero, negative or non-numeric ids become null, so such waters fall back to grouping by name.
    fun JsonObject?.lakeId(): Int? = this?.str("lake_id")?.toIntOrNull()?.takeIf { it > 0 }

    fun rowWater134(sessionsById: Map<String, JsonObject>, row: CatchItem): Pair<Int?, String> {
        val session = sessionsById[row.session_id]
        // The row's own positive lake id wins over its session's; a blank row name falls back to
        // the session's lake_name.
        val lakeId = row.lake_id?.takeIf { it > 0 } ?: session.lakeId()
        return lakeId to row.lake.trim().ifBlank { session?.str("lake_name").orEmpty() }
    }

    // Waters without a lake id are grouped by their name.
    fun Int?.group134Key(name: String): String = this?.toString() ?: "legacy:$name"

    // The first call for a key fixes the display name; e.g. lake 7 keys as "7", while a
    // nameless-id "Bled" keys as "legacy:Bled".
    fun MutableMap<String, Group>.group(lakeId: Int?, name: String) =
        getOrPut(lakeId.group134Key(name)) {
            Group(lakeId, name.ifBlank { lakeId?.toString() ?: "Voda ni vpisana" })
        }

    val sessionsById = sessions.associateBy { it.str("id") }
    val detailsBySession = details.associateBy { it.str("session_id") }
    val catchesBySession = rows.groupBy { it.session_id }
    // First non-blank lake name seen for each lake id.
    val lakeNamesById = buildMap {
        rows.forEach { row ->
            val lakeId = row.lake_id?.takeIf { it > 0 }
            if (lakeId != null && row.lake.isNotBlank() && !containsKey(lakeId)) {
                put(lakeId, row.lake.trim())
            }
        }
    }
    val groups = linkedMapOf<String, Group>()

    sessions.forEach { session ->
        val lakeId = session.lakeId()
        val lakeName = session.str("lake_name").ifBlank { lakeId?.let(lakeNamesById::get).orEmpty() }
        val group = groups.group(lakeId, lakeName)
        group.trips += 1
        // Only catches that resolve to the session's own water key count, so a catch logged at
        // another water adds nothing to this group's timed total.
        val linkedCatches = catchesBySession[session.str("id")].orEmpty().count { row ->
            val identity = rowWater134(sessionsById, row)
            identity.first.group134Key(identity.second) == lakeId.group134Key(lakeName)
        }
        val detail = detailsBySession[session.str("id")]
        // Null or unparseable timestamps throw inside runCatching and give null; e.g. 90 minutes
        // is 5,400,000 ms / 3,600,000 = 1.5 hours, while zero or negative spans also count as
        // unknown.
        val hours = runCatching {
            Duration.between(Instant.parse(detail?.str("started_at")), Instant.parse(detail?.str("ended_at")))
                .toMillis() / 3_600_000.0
        }.getOrNull()?.takeIf { it > 0.0 }
        if (hours == null) group.unknown += 1 else {
            group.hours += hours
            group.timed += linkedCatches
        }
    }

    rows.forEach { row ->
        val (lakeId, lakeName) = rowWater134(sessionsById, row)
        val group = groups.group(lakeId, lakeName)
        group.catches += 1
        val species = row.fish_species.orEmpty().trim()
        // Species merge case-insensitively and keep the first spelling seen; a missing species
        // counts under the empty key.
        val key = species.lowercase(Locale.ROOT)
        val current = group.species[key]
        group.species[key] = SpeciesCount134(current?.name ?: species, (current?.count ?: 0) + 1)
        // Null, zero, negative, NaN and infinite weights are skipped.
        val weight = row.weight_kg?.takeIf { it > 0 && it <= Double.MAX_VALUE }
        if (weight != null) {
            group.known += 1
            val mean = group.mean ?: 0.0
            // Incremental mean: weights 2 then 4 give 2, then 2 + (4 - 2) / 2 = 3.
            group.mean = mean + (weight - mean) / group.known
        }
    }

    // Species are listed in Slovenian collation order, while groups stay in first-seen order.
    val collator = Collator.getInstance(Locale("sl", "SI"))
    return groups.values.map { group ->
        WaterStatistics134(
            group.lakeId,
            group.name,
            group.trips,
            group.catches,
            group.hours,
            group.timed,
            group.unknown,
            group.species.values.sortedWith { left, right -> collator.compare(left.name, right.name) },
            group.known,
            group.mean
        )
    }
}

/**
 * Dates compare as strings, inclusive at both ends; a blank bound or water skips that test, and
 * water matches any case-insensitive substring.
 */
fun exportSessions134(sessions: List<JsonObject>, filter: JournalFilter1222): List<JsonObject> {
    val from = filter.from.orEmpty()
    val to = filter.to.orEmpty()
    val water = filter.water.orEmpty()
    return sessions.filter { session ->
        val date = session.str("session_date")
        val lake = session.str("lake_name")
        (from.isBlank() || date >= from) && (to.isBlank() || date <= to) &&
            (water.isBlank() || lake.contains(water, ignoreCase = true))
    }
}

fun journalCsv134(rows: List<CatchItem>, sessions: List<JsonObject>, details: List<JsonObject>): String {
    val detailsBySession = details.associateBy { it.str("session_id") }
    val lines = mutableListOf<List<Any?>>()
    // Twelve columns; session lines leave species, weight and length empty, catch lines leave
    // start and end empty.
    lines += listOf(
        "Zapis", "Datum", "Voda", "Vrsta", "Teža (kg)", "Dolžina (cm)", "Lovni dan",
        "Začetek ribolova", "Konec ribolova", "Vaba", "Način ribolova", "Zapiski"
    )
    sessions.forEach { session ->
        val detail = detailsBySession[session.str("id")]
        lines += listOf(
            "Ribolov", session.str("session_date"), session.str("lake_name"), "", "", "",
            session.str("id"), detail?.str("started_at"), detail?.str("ended_at"),
            detail?.str("bait"), detail?.str("fishing_method"), session.str("notes")
        )
    }
    rows.forEach { row ->
        val session = detailsBySession[row.session_id]
        lines += listOf(
            "Ulov", row.caught_at, row.lake, row.fish_species, row.weight_kg, row.length_cm,
            row.session_id, "", "", row.bait ?: session?.str("bait"),
            row.fishing_method ?: session?.str("fishing_method"), row.notes
        )
    }
    // A byte-order mark, CRLF line ends and semicolon separators shape the output.
    return "\ufeff" + lines.joinToString("\r\n") { row ->
        row.joinToString(";") { it.csvCell134() }
    }
}

private fun Any?.csvCell134(): String {
    val text = this?.toString().orEmpty()
    // Cells that a spreadsheet would read as a formula get a leading quote.
    val guarded = if (Regex("^\\s*[=+@-]").containsMatchIn(text)) "'$text" else text
    // Every cell is quoted with inner quotes doubled; null becomes an empty cell.
    return "\"${guarded.replace("\"", "\"\"")}\""
}
