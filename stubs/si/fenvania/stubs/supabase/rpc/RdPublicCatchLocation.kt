// Stands for the database function rd_public_catch_location {catch_id}: the point of a published catch whose owner
// shares the exact location (or of the caller's own catch), else null.
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonNull
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object RdPublicCatchLocation : Action {
    override fun run(call: Call): MockResponse = answer {
        val id = call.jsonObject()?.text("catch_id")
        val pc = PublicCatches(call.project)
        val catch = pc.catchRow(id)
        val own = catch != null && call.user != null && catch.text("owner_id") == call.user.id
        val shared = catch != null && pc.publication(id) != null && catch.bool("share_exact_location")
        if (catch != null && (own || shared) && catch.text("latitude") != null) catch.copyOf("id", "latitude", "longitude")
        else JsonNull.INSTANCE
    }
}
