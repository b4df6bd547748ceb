// Stands for the database function save_shared_catch {source_post_id}: the signed-in caller keeps a published
// catch among their saved catches (rd_shared_catches; saving it again changes nothing).
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object SaveSharedCatch : Action {
    override fun run(call: Call): MockResponse = answer {
        val user = call.signedIn()
        val id = call.jsonObject()?.text("source_post_id")
        val pc = PublicCatches(call.project)
        val catch = pc.publication(id)?.let { pc.catchRow(id) } ?: notFound("Ulov ni javno objavljen.")
        pc.saved(user.id, id) ?: JsonObject().apply {
            addProperty("owner_id", user.id)
            add("source_post_id", catch.get("id"))
            addProperty("created_at", Project.now())
        }.also { call.project.rows("rd_shared_catches") += it }
    }
}
