/*
 * Inserts into one of two tables when id is null; otherwise it patches only the row whose id
 * equals the given id.
 */
package si.fenvania.app

suspend fun SupabaseApi.featureWriteBody(table: String, id: String?, auth: String, values: Map<String, Any?>) {
    require(table in listOf("rd_water_feature_controls", "rd_water_suggestions"))
    val method = if (id == null) "POST" else "PATCH"
    call("/rest/v1/$table", method, auth, json(values), if (id == null) emptyMap() else mapOf("id" to "eq.$id"))
}
