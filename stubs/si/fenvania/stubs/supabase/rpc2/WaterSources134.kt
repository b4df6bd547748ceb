// Stands for the edge function water-sources134 {action, ...}: "hydrology" gives the latest reading of a
// gauging station kept in the project's water_stations134 rows (its level and temperature, read at the last
// half hour); "links" lists a catalog water's sources (its catalog page and its "links") with whether each
// can be reached from here (a host the stand-ins serve is "available", any other "unavailable").
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import si.fenvania.stubs.Stubs
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.text

object WaterSources134 : Action {
    override fun run(call: Call) = edge(call) {
        val body = call.jsonObject() ?: JsonObject()
        when (body.text("action")) {
            "hydrology" -> hydrology(call, body.text("station_id"))
            "links" -> links(call, body.text("catalog_url"))
            else -> invalid("unknown action: ${body.text("action")}")
        }
    }

    private fun hydrology(call: Call, id: String?): JsonObject {
        val station = call.project.rows("water_stations134").firstOrNull { it.text("id") == id }
            ?: throw Raised(404, "404", "station $id not found")
        val halfHour = Instant.now().epochSecond / 1800 * 1800
        return JsonObject().apply {
            addProperty("station_id", id)
            addProperty("water", station.text("water"))
            addProperty("station_name", station.text("name"))
            addProperty("measured_at", Instant.ofEpochSecond(halfHour).toString())
            add("level_cm", station.get("level_cm"))
            add("temperature_c", station.get("temperature_c"))
        }
    }

    private fun links(call: Call, url: String?): JsonObject {
        val water = call.project.rows("rd_waters").firstOrNull { url != null && it.text("catalog_url") == url }
            ?: throw Raised(404, "404", "water $url not found")
        val served = Stubs.supabaseHosts + Stubs.webHosts
        val urls = (listOf(url!!) + water.getAsJsonArray("links")?.map { it.asString }.orEmpty()).distinct()
        return JsonObject().apply {
            add("links", JsonArray().apply {
                urls.forEach { link ->
                    add(JsonObject().apply {
                        addProperty("url", link)
                        addProperty("status", if (link.toHttpUrlOrNull()?.host in served) "available" else "unavailable")
                    })
                }
            })
        }
    }
}
