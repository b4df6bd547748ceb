/*
 * Counts an owner's unsent work. Drafts are photo-draft queue entries, plus one for a stored catch
 * draft that has content, plus each saved water note owned by the owner that has a body. Other
 * queue entries count as queued, and those with a non-blank error count as failed. pendingLabel134
 * maps an entry kind to a Slovenian label, with a generic fallback.
 */
package si.fenvania.app

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun meaningfulCatchDraft134(value: JsonObject?): Boolean {
    if (value == null) return false
    // A photo alone makes the draft meaningful; otherwise one listed field with non-blank text is
    // enough, so an untouched form counts as no draft.
    if (str(value, "_photo").isNotBlank()) return true
    return listOf("water", "lake_id", "species", "bait", "fishing_method", "session_id", "name", "weight", "length", "latitude", "longitude")
        .any { str(value, it).isNotBlank() }
}

/**
 * Counts of what this owner has not yet sent: drafts, queued entries and the queued entries that
 * failed.
 */
data class PendingData134(val drafts: Int, val queued: Int, val queueErrors: Int)

suspend fun pendingData134(service: SupabaseApi, context: Context, auth: String): PendingData134 = withContext(Dispatchers.IO) {
    val owner = service.journalOwner134(auth)
    val queued = service.pendingEntries(auth)
    val drafts = queued.count { str(it, "kind") == "photo_draft" } +
        (if (meaningfulCatchDraft134(CatchDraft1222(context, owner).read())) 1 else 0) +
        context.getSharedPreferences("rd-water-notes134", Context.MODE_PRIVATE)
            .all.values.count { value ->
                runCatching {
                    // A non-string or unparseable value throws inside runCatching and counts as
                    // false, so one bad preference entry cannot fail the whole count.
                    val item = JsonParser.parseString(value as String).asJsonObject
                    str(item, "owner_id") == owner && item.has("body")
                }.getOrDefault(false)
            }
    PendingData134(
        drafts = drafts,
        queued = queued.count { str(it, "kind") != "photo_draft" },
        queueErrors = queued.count { str(it, "kind") != "photo_draft" && str(it, "error").isNotBlank() }
    )
}

fun pendingLabel134(kind: String): String = when (kind) {
    "catch" -> "Ulov"
    "session" -> "Lovni dan"
    "water_note" -> "Osebna opomba za vodo"
    "photo_draft" -> "Osnutek fotografij"
    "photos" -> "Fotografije ulova"
    else -> "Vnos"
}
