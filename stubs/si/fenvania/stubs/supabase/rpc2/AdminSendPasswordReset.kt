// Stands for the edge function admin-send-password-reset {user_id}: an admin has the project mail that user a
// password recovery link, the way Auth's recover does; answers with the user's id and address.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object AdminSendPasswordReset : Action {
    override fun run(call: Call) = edge(call) {
        if (!call.admin) throw Raised(403, "403", "only admins send password resets")
        val id = call.jsonObject()?.text("user_id")
        val user = call.project.users.firstOrNull { it.id == id } ?: throw Raised(404, "404", "user $id not found")
        call.project.mail(user.email, "recovery", null)
        JsonObject().apply {
            addProperty("user_id", user.id)
            addProperty("email", user.email)
        }
    }
}
