/*
 * Looks up an existing rd_waters row by its catalog URL and returns it as a Lake. A missing
 * catalog_url throws; if no row matches, it throws IOException and no row is created.
 */
package si.fenvania.app

import java.io.IOException

suspend fun SupabaseApi.addLakeBody(body: Map<String, String>, auth: String): Lake {
    val catalog = requireNotNull(body["catalog_url"]) { "Izberi obstoječo vodo iz kataloga. Dodajanje lastnih vod ni dovoljeno." }
    val found = array(call("/rest/v1/rd_waters", query = mapOf("select" to "id,name", "catalog_url" to "eq.$catalog", "limit" to "1"), auth = auth))
    if (found.size() == 0) throw IOException("Revir še ni na voljo v bazi.")
    return gson.fromJson(found[0], Lake::class.java)
}
