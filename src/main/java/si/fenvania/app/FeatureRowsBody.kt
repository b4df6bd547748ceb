/*
 * Reads rows from a fixed allowlist of feature, journal and profile tables. Two tables are paged
 * when the caller gives no limit; all other requests are a single call.
 */
package si.fenvania.app

import com.google.gson.JsonObject

suspend fun SupabaseApi.featureRowsBody(table: String, query: Map<String, String>, auth: String): List<JsonObject> {
    // The journal's sync status reads rd_profile_sessions and rd_profile_devices through this too.
    require(table in listOf("rd_water_feature_controls", "rd_water_facilities", "rd_water_suggestions", "rd_trip_details", "rd_journal_notes", "rd_journal_plans134", "rd_journal_checklists134", "rd_profile_sessions", "rd_profile_devices"))
    // These tables are read 500 rows at a time, in a fixed column order, so that offsets stay
    // consistent between pages.
    if (table in listOf("rd_trip_details", "rd_journal_plans134") && !query.containsKey("limit")) {
        val pageSize = 500
        val rows = mutableListOf<JsonObject>()
        var offset = 0
        while (true) {
            val found = array(
                call(
                    "/rest/v1/$table",
                    query = mapOf("select" to "*", "order" to if (table == "rd_trip_details") "session_id" else "id") + query +
                        mapOf("limit" to pageSize.toString(), "offset" to offset.toString()),
                    auth = auth
                )
            ).map { it.asJsonObject }
            rows += found
            // For example, 1200 rows come back as 500, 500 and 200, and the short page ends the
            // loop. Exactly 1000 rows needs one more, empty request.
            if (found.size < pageSize) break
            offset += pageSize
        }
        return rows
    }
    // Caller entries come last, so they can replace both the default select and the 1000-row cap.
    val rows = array(call("/rest/v1/$table", query = mapOf("select" to "*", "limit" to "1000") + query, auth = auth))
    return rows.map { it.asJsonObject }
}
