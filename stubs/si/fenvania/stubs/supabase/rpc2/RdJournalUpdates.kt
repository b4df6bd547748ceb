// Stands for the database function rd_journal_updates {action, payload}, the older journal: a catch's privacy
// ("catch_privacy": visibility becomes its publication_policy), trip details ("trip_details", "start_trip",
// "end_trip", "restore_trip_details": added when the trip has none yet), the notes document ("save_notes",
// guarded by its revision, 40001 when stale; "gear" and "plans" put one item by id into that list and answer
// with the list), deleting the caller's catch (with its photos) or session ("delete_catch", "delete_session"),
// and the admins' review of a water suggestion ("review_water"; an approval fills the water's rd_water_facilities row).
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdJournalUpdates : Action {
    override fun run(call: Call) = rpc(call) {
        val p = payload
        when (action) {
            "catch_privacy" -> catch(this).apply {
                if (p.has("visibility")) add("publication_policy", p.get("visibility"))
                p.get("share_exact_location")?.takeUnless { it.isJsonNull }?.let { add("share_exact_location", it) }
                addProperty("revision134", (long("revision134") ?: 0L) + 1)
            }.touched()
            "trip_details" -> details(p.text("session_id")).copy(p, listOf("bait", "gear")).touched()
            "start_trip" -> details(p.text("session_id")).apply {
                addProperty("started_at", Project.now())
                remove("ended_at")
            }.touched()
            "end_trip" -> details(p.text("session_id")).apply {
                if (text("started_at") == null) invalid("Ribolov še ni začet.")
                addProperty("ended_at", Project.now())
            }.touched()
            "restore_trip_details" -> p.text("session_id").let { id ->
                mine("rd_trip_details").firstOrNull { it.text("session_id") == id }
                    ?: details(id).copy(p, listOf("bait", "gear", "started_at", "ended_at")).touched()
            }
            "save_notes" -> {
                val document = p.get("document")?.takeIf { it.isJsonObject } ?: invalid("document must be an object")
                guarded(this, "rd_journal_notes", p.long("revision")).apply { add("document", document.deepCopy()) }
            }
            "gear", "plans" -> putItem(this)
            "delete_catch" -> deleteCatch(this)
            "delete_session" -> deleteSession(this)
            "review_water" -> review(this)
            else -> unknown()
        }
    }

    private fun catch(rpc: Rpc): JsonObject = rpc.payload.long("id").let { id ->
        rpc.mine("rd_catches").firstOrNull { it.long("id") == id } ?: missing("catch $id not found")
    }

    private fun putItem(rpc: Rpc): JsonArray {
        val id = rpc.payload.text("id") ?: invalid("id is required")
        val notes = rpc.mine("rd_journal_notes").firstOrNull()
        val document = notes?.getAsJsonObject("document") ?: JsonObject()
        val list = JsonArray()
        document.getAsJsonArray(rpc.action)?.filter { !(it.isJsonObject && it.asJsonObject.text("id") == id) }?.forEach(list::add)
        list.add(rpc.payload.deepCopy())
        guarded(rpc, "rd_journal_notes", notes?.long("revision") ?: 0L)
            .add("document", document.deepCopy().apply { add(rpc.action, list) })
        return list
    }

    private fun deleteCatch(rpc: Rpc): JsonObject {
        val catch = catch(rpc)
        rpc.project.rows("rd_catches").removeIf { it === catch }
        val photos = listOf(catch) + catch.getAsJsonArray("photos134")?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
        photos.flatMap { listOfNotNull(it.text("photo_path"), it.text("thumbnail_path")) }
            .filter { it.startsWith("${rpc.user.id}/") }
            .forEach { rpc.project.objects.remove("fish-photos/$it") }
        return catch
    }

    /** The session goes with its trip details; its catches stay, no longer in a session. */
    private fun deleteSession(rpc: Rpc): JsonObject {
        val id = rpc.payload.text("id")
        val session = rpc.session(id) ?: missing("fishing session $id not found")
        rpc.project.rows("rd_fishing_sessions").removeIf { it === session }
        rpc.project.rows("rd_trip_details").removeIf { it.text("owner_id") == rpc.user.id && it.text("session_id") == id }
        rpc.mine("rd_catches").filter { it.text("session_id") == id }.forEach { it.remove("session_id") }
        rpc.mine("rd_journal_plans134").filter { it.text("session_id") == id }.forEach { it.remove("session_id") }
        return session
    }

    /** An admin approves (with the information to show) or rejects (with a reason) a pending suggestion. */
    private fun review(rpc: Rpc): JsonObject {
        if (!rpc.call.admin) refused("only admins review water suggestions")
        val p = rpc.payload
        val status = p.text("status")?.takeIf { it in setOf("approved", "rejected") } ?: invalid("status must be approved or rejected")
        val suggestion = rpc.project.rows("rd_water_suggestions").firstOrNull { it.text("id") == p.text("id") }
            ?: missing("suggestion ${p.text("id")} not found")
        if (suggestion.text("status") != null && suggestion.text("status") != "pending") changed("suggestion ${p.text("id")} was already reviewed")
        suggestion.addProperty("status", status)
        suggestion.copy(p, listOf("information", "reason"))
        suggestion.addProperty("reviewed_by", rpc.user.id)
        suggestion.addProperty("reviewed_at", Project.now())
        // An approval publishes the information as the water's facilities, which the app reads.
        if (status == "approved") {
            val url = suggestion.text("catalog_url")
            val facilities = rpc.project.rows("rd_water_facilities")
            val row = facilities.firstOrNull { it.text("catalog_url") == url } ?: JsonObject().apply {
                addProperty("id", rpc.project.nextId("rd_water_facilities"))
                addProperty("catalog_url", url)
                facilities += this
            }
            row.add("information", suggestion.get("information")?.deepCopy() ?: JsonObject())
        }
        return suggestion
    }
}
