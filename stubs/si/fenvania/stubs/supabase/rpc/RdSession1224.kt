// Stands for the database function rd_session1224: the caller's fishing session (rd_fishing_sessions) that a
// catch belongs to. The session named by session_id when it is the caller's; else the caller's session on the
// same water (lake_id) and day (the local date of caught_at, or today), made when there is none. The sign-in
// fields the app adds (access_token, provider_token, refresh_token, name, email) are not used.
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonObject
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdSession1224 : Action {
    override fun run(call: Call): MockResponse = answer {
        val user = call.signedIn()
        val body = call.jsonObject() ?: JsonObject()
        val sessions = call.project.rows("rd_fishing_sessions")
        val mine = sessions.filter { it.text("owner_id") == user.id }
        val lakeId = body.text("lake_id")
        val date = body.text("caught_at")?.let { localDateTime(it).first } ?: today()
        (mine.firstOrNull { it.text("id") == body.text("session_id") }
            ?: mine.firstOrNull { it.text("lake_id") == lakeId && it.text("session_date") == date }
            ?: JsonObject().apply {
                addProperty("id", UUID.randomUUID().toString())
                addProperty("owner_id", user.id)
                add("lake_id", body.get("lake_id"))
                addProperty("lake_name", call.project.row("rd_waters", "id", lakeId)?.text("name"))
                addProperty("session_date", date)
                addProperty("created_at", Project.now())
            }.also { sessions += it }).deepCopy()
    }
}
