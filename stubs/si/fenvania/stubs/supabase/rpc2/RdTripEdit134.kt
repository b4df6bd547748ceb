// Stands for the database function rd_trip_edit134 {action, payload}: "config" tells that trips can be edited;
// "read" gives the caller's session, its trip details and an etag (SHA-256 of both); "edit" and "save" change them
// when expected_etag is still the etag (else 40001). A new water must exist (else 22023) and may not already hold
// the caller's trip of that day (23505); the trip's catches move with it. The last request_id is kept on the
// session, so a repeat is answered with already_applied and the request ids applied so far.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.LocalDate
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

/**
 * Reads and edits one of the caller's fishing sessions together with its trip details, using an
 * etag to catch concurrent changes. The etag is a SHA-256 hex digest of both rows' fields sorted
 * by key, leaving out the three trip_edit columns, so recording a request does not change it. An
 * edit replays the stored result for a repeated request_id, checks the etag, rejects unknown
 * fields and moves the session's catches to the new water.
 */
object RdTripEdit134 : Action {
    private val sessionFields = setOf("session_date", "lake_id", "period", "notes", "weather_notes", "other_details")
    private val detailFields = tripDetailFields
    private val tripEdit = setOf("trip_edit_request134", "trip_edit_hash134", "trip_edit_result134")

    override fun run(call: Call) = rpc(call) {
        when (action) {
            "config" -> JsonObject().apply { addProperty("trip_edit", true) }
            "read" -> snapshot(this, payload.text("id"))
            "edit", "save" -> edit(this)
            else -> unknown()
        }
    }

    private fun snapshot(rpc: Rpc, id: String?): JsonObject {
        val session = rpc.session(id) ?: missing("fishing session $id not found")
        val details = rpc.mine("rd_trip_details").firstOrNull { it.text("session_id") == id }
        return JsonObject().apply {
            add("session", session.deepCopy().apply { tripEdit.forEach { remove(it) } })
            add("details", details?.deepCopy())
            addProperty("etag", etag(session, details))
        }
    }

    private fun etag(session: JsonObject, details: JsonObject?): String {
        fun canonical(row: JsonObject?) = row?.entrySet()?.filter { it.key !in tripEdit }?.sortedBy { it.key }
            ?.joinToString(",") { "${it.key}=${it.value}" }.orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest((canonical(session) + "|" + canonical(details)).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun edit(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val id = p.text("id")
        val session = rpc.session(id) ?: missing("fishing session $id not found")
        val requestId = p.text("request_id") ?: invalid("request_id is required")
        if (session.text("trip_edit_request134") == requestId) {
            return session.getAsJsonObject("trip_edit_result134").deepCopy().apply { addProperty("already_applied", true) }
        }
        if (snapshot(rpc, id).text("etag") != p.text("expected_etag")) changed("fishing session $id was changed")
        val unknown = p.keySet() - sessionFields - detailFields - setOf("id", "expected_etag", "request_id")
        if (unknown.isNotEmpty()) invalid("Neznana polja obiska: ${unknown.sorted().joinToString(", ")}")
        val lakeId = if (p.has("lake_id")) p.long("lake_id") ?: invalid("Izberi vodo.") else session.long("lake_id")
        val date = p.text("session_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: invalid("Neveljaven datum obiska: $it") }
            ?.toString() ?: session.text("session_date")
        val water = rpc.water(lakeId) ?: invalid("Voda $lakeId ne obstaja.")
        val period = if (p.has("period")) p.text("period") else session.text("period")
        if (rpc.mine("rd_fishing_sessions").any {
                it !== session && it.long("lake_id") == lakeId && it.text("session_date") == date && it.text("period") == period
            }
        ) duplicate("fishing session on water $lakeId for $date already exists")
        session.copy(p, sessionFields)
        session.addProperty("lake_name", water.text("name"))
        if (p.keySet().any { it in detailFields }) rpc.details(id).copy(p, detailFields).addProperty("updated_at", Project.now())
        rpc.mine("rd_catches").filter { it.text("session_id") == id }.forEach {
            it.addProperty("lake_id", lakeId)
            it.addProperty("lake_name", water.text("name"))
        }
        val applied = (session.getAsJsonObject("trip_edit_result134")?.text("applied_folder_ids")?.split(',').orEmpty() + requestId)
            .filter { it.isNotBlank() }.joinToString(",")
        val result = JsonObject().apply {
            addProperty("already_applied", false)
            addProperty("applied_folder_ids", applied)
        }
        session.addProperty("trip_edit_request134", requestId)
        session.add("trip_edit_result134", result.deepCopy())
        session.addProperty("trip_edit_hash134", snapshot(rpc, id).text("etag"))
        return JsonObject().apply { add("result", result) }
    }
}
