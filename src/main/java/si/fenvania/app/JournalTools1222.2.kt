package si.fenvania.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import kotlin.math.max
import kotlin.math.min

/**
 * When a weight filter is set, catches without a weight are dropped, and unparseable input becomes
 * infinity, so then nothing matches.
 */
fun filter1222(
    rows: List<CatchItem>,
    f: JournalFilter1222,
    details: List<JsonObject> = emptyList(),
    sessions: List<JsonObject> = emptyList(),
) = rows.filter { catchItem ->
    val day = runCatching {
        // Dates compare as strings, which orders correctly only for yyyy-MM-dd; unparseable stamps
        // fall back to their first ten characters.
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
    // Catches without a weight sort last; equal weights fall back to newest caught_at by string
    // order.
    if (f.sort == "weight") it.sortedWith(compareByDescending<CatchItem> {
        it.weight_kg ?: Double.NEGATIVE_INFINITY
    }.thenByDescending { it.caught_at })
    else it.sortedByDescending { it.caught_at }
}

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

fun csv1222(rows: List<CatchItem>): String {
    // Quotes every cell and defuses spreadsheet formulas
    fun cell(o: Any?) =
        "\"${
            (o?.toString()
                ?: "").let { if (Regex("^\\s*[=+@-]").containsMatchIn(it)) "'$it" else it }.replace("\"", "\"\"")
        }\""

    // The BOM lets spreadsheets detect UTF-8 for the accented headers.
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

@Throws(IOException::class)
fun pdf1222(rows: List<CatchItem>): ByteArray {
    val lines = mutableListOf("Ribiški dnevnik · Moja evidenca")
    // The title takes one line, so a catch's three lines can straddle a page break.
    rows.forEach { row ->
        lines += "${row.caught_at.take(10)} · ${row.lake}"; lines += "${row.fish_species ?: ""} · ${row.weight_kg ?: "—"} kg · ${row.length_cm ?: "—"} cm"; lines += ""
    }
    val doc = PdfDocument()
    return try {
        // 42 lines per page keeps the last baseline at 45 + 41·18 = 783 on an 842-point-high page.
        lines.chunked(42).forEachIndexed { page, chunk ->
            val p =
                doc.startPage(PdfDocument.PageInfo.Builder(595, 842, page + 1).create())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f; color = 0xff000000.toInt() }
            chunk.forEachIndexed { i, s ->
                val maxWidth = 525f
                var size = 12f
                // Shrink long lines until they fit the page width
                while (paint.measureText(s) > maxWidth && size > 7f) {
                    size -= .5f
                    paint.textSize = size
                }
                p.canvas.drawText(s, 35f, 45f + i * 18, paint)
                // Resets the size so one shrunk line does not shrink the next.
                paint.textSize = 12f
            }
            doc.finishPage(p)
        }
        ByteArrayOutputStream().let { out ->
            doc.writeTo(out)
            out.toByteArray()
        }
    } finally {
        // Closing in finally releases the document even when a page or writeTo throws.
        doc.close()
    }
}
