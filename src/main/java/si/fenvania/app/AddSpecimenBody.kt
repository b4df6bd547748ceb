/*
 * Inserts a specimen for a lake using the trimmed name, which must be 1 to 120 characters, and
 * returns the first row of the response.
 */
package si.fenvania.app

suspend fun SupabaseApi.addSpecimenBody(name: String, auth: String, lakeId: Int): ManualSpecimen {
    val clean = name.trim()
    require(clean.isNotEmpty() && clean.length <= 120) { "Vnesi ime primerka" }
    return gson.fromJson(array(call("/rest/v1/rd_specimens", "POST", auth, json(mapOf("lake_id" to lakeId, "name" to clean)), representation = true))[0], ManualSpecimen::class.java)
}
