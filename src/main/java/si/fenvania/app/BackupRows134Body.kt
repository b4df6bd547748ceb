/*
 * Fetches rows from one of two allowed tables with the caller's filters. Because the limit is
 * added after them, it overrides any caller limit, giving at most two rows.
 */
package si.fenvania.app

import com.google.gson.JsonObject

suspend fun SupabaseApi.backupRows134Body(table: String, auth: String, query: Map<String, String>): List<JsonObject> {
    require(table in listOf("rd_specimens", "rd_waters"))
    val found = array(call("/rest/v1/$table", query = query + mapOf("limit" to "2"), auth = auth))
    return found.map { it.asJsonObject }
}
