// Stands for the edge function prepare-direct-storage: readies the caller's direct uploads of catch photos and
// answers with the bucket and the folder (the caller's id) they go to; the bucket must exist.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call

object PrepareDirectStorage : Action {
    override fun run(call: Call) = edge(call) { user ->
        if ("fish-photos" !in call.project.buckets) throw Raised(500, "500", "bucket fish-photos is missing")
        JsonObject().apply {
            addProperty("bucket", "fish-photos")
            addProperty("folder", user.id)
        }
    }
}
