// Stands for the edge function resolve-fishing-session: for a catch's water and time it answers {session} with
// the caller's rd_fishing_sessions row, the one named by session_id when it is the caller's on that water,
// else the caller's session on that water for the day of caught_at (in Ljubljana), made when there is none.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object ResolveFishingSession : Action {
    override fun run(call: Call) = edge(call) {
        val rpc = Rpc(call)
        val data = call.jsonObject() ?: JsonObject()
        val lakeId = data.long("lake_id") ?: invalid("lake_id is required")
        val session = rpc.session(data.text("session_id"))?.takeIf { it.long("lake_id") == lakeId }
            ?: rpc.sessionOn(lakeId, fishingDay(data.text("caught_at")))
        JsonObject().apply { add("session", session.deepCopy()) }
    }
}
