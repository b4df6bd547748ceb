// Stands for the database function rd_journal134 {action, payload}, the planner's journal: "config" (version 134,
// trip times), "resolve_session" (the caller's session named by session_id, or null), "start_trip" (the session
// of that water and day, given its typed weather_notes and notes, its details started; once per request_id),
// "trip_details", "end_trip", plans
// ("save_plan", "delete_plan", guarded by their revision), the checklist ("save_checklist", guarded by its
// revision) and the restore of a backup ("restore_trip", "restore_plan": added when the caller has none yet).
// A stale revision is 40001.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import java.util.UUID
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

/**
 * Answers each journal action by editing the project's in-memory rows in place, so every reply is
 * the live row that the next call sees. Plans, the checklist and other guarded rows share one
 * compare-and-bump rule: the sent revision must equal the stored one (0 while no row exists), or
 * the call fails with 40001, and a save raises the revision by one. start_trip first looks for
 * details whose start_request134 is the request_id, so a repeated request returns the same details
 * and does not find or make a session again. The restores add a row only when the caller has none
 * with that id or session.
 */
object RdJournal134 : Action {
    private val planFields = setOf("lake_id", "starts_on", "starts_at", "ends_on", "ends_at", "note")

    override fun run(call: Call) = rpc(call) {
        when (action) {
            "config" -> JsonObject().apply {
                addProperty("version", "134")
                addProperty("trip_times135", true)
            }
            "resolve_session" -> session(payload.text("session_id"))
                ?.takeIf { payload.long("lake_id") == null || it.long("lake_id") == payload.long("lake_id") }
            "start_trip" -> startTrip(this)
            "trip_details" -> details(payload.text("session_id")).copy(payload, tripDetailFields - "started_at" - "ended_at").touched()
            "end_trip" -> endTrip(this)
            "save_plan" -> savePlan(this)
            "delete_plan" -> plan(this).also { plan ->
                if (plan.long("revision") != payload.long("revision")) changed("plan ${plan.text("id")} was changed")
                project.rows("rd_journal_plans134").removeIf { it === plan }
            }
            "save_checklist" -> {
                val items = payload.get("items")?.takeIf { it.isJsonArray } ?: invalid("items must be an array")
                guarded(this, "rd_journal_checklists134", payload.long("revision")).apply { add("items", items.deepCopy()) }
            }
            "restore_trip" -> {
                val sessionId = payload.text("session_id")
                mine("rd_trip_details").firstOrNull { it.text("session_id") == sessionId }
                    ?: details(sessionId).copy(payload, tripDetailFields).touched()
            }
            "restore_plan" -> restorePlan(this)
            else -> unknown()
        }
    }

    private fun startTrip(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val requestId = p.text("request_id") ?: invalid("request_id is required")
        rpc.mine("rd_trip_details").firstOrNull { it.text("start_request134") == requestId }?.let { return it }
        val lakeId = p.long("lake_id") ?: invalid("Izberi vodo.")
        val startedAt = p.text("started_at") ?: Project.now()
        val session = rpc.sessionOn(lakeId, fishingDay(startedAt), p.text("period"))
        session.copy(p, listOf("latitude", "longitude").filter { !session.has(it) })
        session.copy(p, listOf("weather_notes", "notes").filter { !p.text(it).isNullOrBlank() })
        p.text("plan_id")?.let { id -> rpc.mine("rd_journal_plans134").firstOrNull { it.text("id") == id }?.addProperty("session_id", session.text("id")) }
        return rpc.details(session.text("id")).apply {
            addProperty("started_at", startedAt)
            remove("ended_at")
            addProperty("start_request134", requestId)
        }.touched()
    }

    private fun endTrip(rpc: Rpc): JsonObject {
        val details = rpc.details(rpc.payload.text("session_id"))
        val started = details.text("started_at") ?: invalid("Ribolov še ni začet.")
        val ended = rpc.payload.text("ended_at") ?: Project.now()
        if (!instant(ended).isAfter(instant(started))) invalid("Konec mora biti po začetku ribolova.")
        return details.apply { addProperty("ended_at", ended) }.touched()
    }

    private fun plan(rpc: Rpc): JsonObject = rpc.payload.text("id").let { id ->
        rpc.mine("rd_journal_plans134").firstOrNull { it.text("id") == id } ?: missing("plan $id not found")
    }

    private fun savePlan(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val water = rpc.water(p.long("lake_id")) ?: invalid("Izberi obstoječo vodo.")
        val id = p.text("id") ?: UUID.randomUUID().toString()
        val plan = rpc.mine("rd_journal_plans134").firstOrNull { it.text("id") == id }
        if ((plan?.long("revision") ?: 0L) != (p.long("revision") ?: 0L)) changed("plan $id was changed")
        return (plan ?: newPlan(rpc, id)).copy(p, planFields).apply {
            addProperty("water", water.text("name"))
            addProperty("revision", (plan?.long("revision") ?: 0L) + 1)
        }.touched()
    }

    private fun restorePlan(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val id = p.text("id") ?: invalid("id is required")
        rpc.mine("rd_journal_plans134").firstOrNull { it.text("id") == id }?.let { return it }
        val water = rpc.water(p.long("lake_id")) ?: invalid("water ${p.text("lake_id")} does not exist")
        return newPlan(rpc, id).copy(p, planFields).apply {
            addProperty("water", water.text("name"))
            addProperty("revision", 1)
            p.text("session_id")?.takeIf { rpc.session(it) != null }?.let { addProperty("session_id", it) }
        }
    }

    private fun newPlan(rpc: Rpc, id: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("owner_id", rpc.user.id)
        addProperty("created_at", Project.now())
    }.also { rpc.project.rows("rd_journal_plans134") += it }
}

/**
 * The caller's one row of [table] (its key is the owner), when [expected] is still its revision (0 while there is
 * none); it is made when missing, and its revision goes up by one.
 */
internal fun guarded(rpc: Rpc, table: String, expected: Long?): JsonObject {
    val row = rpc.mine(table).firstOrNull()
    val revision = row?.long("revision") ?: 0L
    if (revision != (expected ?: invalid("revision is required"))) changed("$table was changed: revision $revision")
    return (row ?: JsonObject().apply {
        addProperty("owner_id", rpc.user.id)
        addProperty("created_at", Project.now())
    }.also { rpc.project.rows(table) += it }).apply { addProperty("revision", revision + 1) }.touched()
}

internal fun JsonObject.touched(): JsonObject = apply { addProperty("updated_at", Project.now()) }
