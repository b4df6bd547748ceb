// Stands for the edge function water-species: the fish species of a catalog water, read from the water's own
// "species" list when it has one and from the species of every catch made on it, without repeats, sorted.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object WaterSpecies : Action {
    override fun run(call: Call) = edge(call) {
        val url = call.jsonObject()?.text("catalog_url") ?: invalid("catalog_url is required")
        val water = call.project.rows("rd_waters").firstOrNull { it.text("catalog_url") == url }
            ?: throw Raised(404, "404", "water $url not found")
        val listed = water.getAsJsonArray("species")?.map { it.asString }.orEmpty()
        val caught = call.project.rows("rd_catches").filter { it.long("lake_id") == water.long("id") }.mapNotNull { it.text("fish_species") }
        JsonObject().apply {
            addProperty("catalog_url", url)
            add("lake_id", water.get("id"))
            add("species", JsonArray().apply { (listed + caught).map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted().forEach(::add) })
        }
    }
}
