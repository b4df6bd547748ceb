// Stands for the database function remove_shared_catch {source_post_id}: takes a catch off the signed-in caller's
// saved catches; answers with the saved rows it removed.
package si.fenvania.stubs.supabase.rpc

import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object RemoveSharedCatch : Action {
    override fun run(call: Call): MockResponse = answer {
        val user = call.signedIn()
        val id = call.jsonObject()?.text("source_post_id")
        val saved = call.project.rows("rd_shared_catches")
        val removed = saved.filter { it.text("owner_id") == user.id && it.text("source_post_id") == id }
        saved.removeAll { row -> removed.any { it === row } }
        removed.toArray()
    }
}
