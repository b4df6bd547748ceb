/*
 * Sends a trip edit to the rd_trip_edit134 RPC as a save action, along with the snapshot's etag
 * and a request id.
 */
package si.fenvania.app

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SupabaseApi.saveTripEditBody134(
    snapshot: JsonObject,
    values: Map<String, Any?>,
    requestId: String,
    auth: String,
) {
    val expected = str(snapshot, "etag")
    // Anything other than 64 lowercase hex characters throws before any request is made.
    require(Regex("[a-f0-9]{64}").matches(expected))
    val session = snapshot.getAsJsonObject("session")
    val payload = values + mapOf(
        "id" to str(session, "id"),
        "expected_etag" to expected,
        "request_id" to requestId,
    )
    // serializeNulls keeps null values, so fields set to null are sent rather than dropped.
    val body = GsonBuilder().serializeNulls().create().toJson(
        mapOf("action" to "save", "payload" to payload)
    )
    call("/rest/v1/rpc/rd_trip_edit134", "POST", auth, body.toRequestBody(jsonType))
}
