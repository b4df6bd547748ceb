/*
 * Fetches location rows with a bearer token and moves catalog waters whose sourceUrl matches a
 * row's catalog_url onto that row's coordinates, marking them confirmed.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

internal suspend fun loadCatalogUrls(direct: SupabaseApi?, token: String, catalog: MutableState<List<Pair<MapWater, String>>>) {
    val client = direct ?: return
    if (catalog.value.isEmpty()) return
    try {
        val array = client.v12("Bearer $token", "locations").asJsonArray
        // If two rows share a catalog_url, associateBy keeps the last one.
        val urls = array.map { it.asJsonObject }.associateBy { it.str("catalog_url") }
        catalog.value = catalog.value.map { (water, source) ->
            val row = urls[water.sourceUrl]
            (if (row == null) water else water.copy(
                lat = row["latitude"].asDouble,
                lon = row["longitude"].asDouble,
                confirmed = true
            )) to source
        }
    } catch (e: Exception) {
    }
}
