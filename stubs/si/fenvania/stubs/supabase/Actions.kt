// Stands for the project's database functions (POST /rest/v1/rpc/<name>) and edge functions
// (POST /functions/v1/<name>). Each one is an Action written in its own file and named in one of the two maps
// below; a name not in its map gets the 404 that Supabase gives for a function it does not have.
package si.fenvania.stubs.supabase

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.jsonReply
import si.fenvania.stubs.supabase.rpc2.AdminSendPasswordReset
import si.fenvania.stubs.supabase.rpc2.ArsoFishingTimes1224
import si.fenvania.stubs.supabase.rpc2.IssueReportSubmit
import si.fenvania.stubs.supabase.rpc2.IssueReportUpload
import si.fenvania.stubs.supabase.rpc2.PrepareDirectStorage
import si.fenvania.stubs.supabase.rpc2.RdBackup134
import si.fenvania.stubs.supabase.rpc2.RdCatch134
import si.fenvania.stubs.supabase.rpc2.RdJournal134
import si.fenvania.stubs.supabase.rpc2.RdJournalUpdates
import si.fenvania.stubs.supabase.rpc2.RdMedia134
import si.fenvania.stubs.supabase.rpc2.RdTripEdit134
import si.fenvania.stubs.supabase.rpc2.ResolveFishingSession
import si.fenvania.stubs.supabase.rpc2.WaterSources134
import si.fenvania.stubs.supabase.rpc2.WaterSpecies

fun interface Action {
    fun run(call: Call): MockResponse
}

object Actions {
    /** Database functions by name, e.g. "rd_v12" to RdV12 (the action of a file RdV12.kt). */
    val rpcFunctions: Map<String, Action> = mapOf(
        "rd_v12" to si.fenvania.stubs.supabase.rpc.RdV12,
        "rd_v1221" to si.fenvania.stubs.supabase.rpc.RdV1221,
        "rd_v1222" to si.fenvania.stubs.supabase.rpc.RdV1222,
        "like_catch" to si.fenvania.stubs.supabase.rpc.LikeCatch,
        "save_shared_catch" to si.fenvania.stubs.supabase.rpc.SaveSharedCatch,
        "remove_shared_catch" to si.fenvania.stubs.supabase.rpc.RemoveSharedCatch,
        "rd_get_or_create_water" to si.fenvania.stubs.supabase.rpc.RdGetOrCreateWater,
        "rd_public_catch_location" to si.fenvania.stubs.supabase.rpc.RdPublicCatchLocation,
        "rd_session1224" to si.fenvania.stubs.supabase.rpc.RdSession1224,
        "rd_catch134" to RdCatch134,
        "rd_trip_edit134" to RdTripEdit134,
        "rd_journal134" to RdJournal134,
        "rd_journal_updates" to RdJournalUpdates,
        "rd_media134" to RdMedia134,
        "rd_backup134" to RdBackup134,
    )

    /** Edge functions by name, e.g. "water-species". */
    val edgeFunctions: Map<String, Action> = mapOf(
        "water-species" to WaterSpecies,
        "water-sources134" to WaterSources134,
        "arso-fishing-times-1224" to ArsoFishingTimes1224,
        "resolve-fishing-session" to ResolveFishingSession,
        "prepare-direct-storage" to PrepareDirectStorage,
        "issue-report-upload" to IssueReportUpload,
        "issue-report-submit" to IssueReportSubmit,
        "admin-send-password-reset" to AdminSendPasswordReset,
    )

    internal fun rpc(call: Call, name: String): MockResponse {
        rpcFunctions[name]?.let { return it.run(call) }
        val parameters = call.jsonObject()?.keySet()?.sorted().orEmpty().joinToString(", ")
        return jsonReply(404, JsonObject().apply {
            addProperty("code", "PGRST202")
            addProperty("details", "Searched for the function public.$name with parameters $parameters or with a single unnamed json/jsonb parameter, but no matches were found in the schema cache.")
            add("hint", null)
            addProperty("message", "Could not find the function public.$name($parameters) in the schema cache")
        })
    }

    /** Edge functions check the caller's JWT (verify_jwt) before they run; the anonymous key passes as a JWT. */
    internal fun function(call: Call, name: String): MockResponse {
        val action = edgeFunctions[name] ?: return jsonReply(404, JsonObject().apply {
            addProperty("code", "NOT_FOUND")
            addProperty("message", "Requested function was not found")
        })
        if (call.exchange.header("Authorization") == null) return jsonReply(401, JsonObject().apply {
            addProperty("code", 401)
            addProperty("message", "Missing authorization header")
        })
        return action.run(call)
    }
}
