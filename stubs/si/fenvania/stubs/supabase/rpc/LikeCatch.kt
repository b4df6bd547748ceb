// Stands for the database function like_catch {target_id}: the signed-in caller likes a published catch, once
// (a second like changes nothing); answers with the catch's likes.
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object LikeCatch : Action {
    override fun run(call: Call): MockResponse = answer {
        val user = call.signedIn()
        val id = call.jsonObject()?.text("target_id")
        val pc = PublicCatches(call.project)
        val catch = pc.publication(id)?.let { pc.catchRow(id) } ?: notFound("Ulov ni javno objavljen.")
        val likes = call.project.rows("rd_catch_likes")
        if (likes.none { it.text("catch_id") == id && it.text("user_id") == user.id }) {
            likes += JsonObject().apply {
                add("catch_id", catch.get("id"))
                addProperty("user_id", user.id)
                addProperty("created_at", Project.now())
            }
        }
        JsonObject().apply {
            add("catch_id", catch.get("id"))
            addProperty("likes_count", likes.count { it.text("catch_id") == id })
        }
    }
}
