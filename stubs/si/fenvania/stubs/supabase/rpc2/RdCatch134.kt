// Stands for the database function rd_catch134 {action, payload}: "config" tells that catches carry bait,
// fishing method and a revision (revision134); "edit" changes the caller's catch when expected_revision is still
// its revision, and bumps it (a changed catch is 40001; a repeat of the last request_id is answered as done).
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdCatch134 : Action {
    /** Columns an edit may not set: the row's identity, its photos and its revision. */
    private val fixed = setOf(
        "id", "owner_id", "created_at", "lake_id", "lake_name", "photo_path", "thumbnail_path", "photo_sha256",
        "photos134", "client_request_id", "revision134", "edit_request134", "expected_revision", "request_id",
    )

    override fun run(call: Call) = rpc(call) {
        when (action) {
            "config" -> JsonObject().apply {
                addProperty("catch_fields", true)
                addProperty("catch_revision", true)
            }
            "edit" -> edit(this)
            else -> unknown()
        }
    }

    private fun edit(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val catch = rpc.mine("rd_catches").firstOrNull { it.long("id") != null && it.long("id") == p.long("id") }
            ?: missing("catch ${p.text("id")} not found")
        val requestId = p.text("request_id") ?: invalid("request_id is required")
        if (catch.text("edit_request134") == requestId) return catch
        val expected = p.long("expected_revision") ?: invalid("expected_revision is required")
        if ((catch.long("revision134") ?: 0L) != expected) changed("catch ${p.text("id")} was changed: revision ${catch.long("revision134") ?: 0}")
        p.text("session_id")?.let { id -> if (rpc.session(id) == null) invalid("fishing session $id not found") }
        val values = p.keySet().filter { it !in fixed }
        catch.copy(p, values - "visibility")
        if (p.has("visibility")) catch.add("publication_policy", p.get("visibility"))
        catch.addProperty("revision134", (catch.long("revision134") ?: 0L) + 1)
        catch.addProperty("edit_request134", requestId)
        catch.addProperty("updated_at", Project.now())
        return catch
    }
}
