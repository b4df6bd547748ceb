// Stands for the database function rd_get_or_create_water {name, catalog_url}: the water with that catalog_url
// (or, without one, the water of that name that has none), added to rd_waters when there is none yet; answers
// with the water row. Any signed-in user may call it, though only admins add waters through /rest/v1.
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdGetOrCreateWater : Action {
    override fun run(call: Call): MockResponse = answer {
        call.signedIn()
        val body = call.jsonObject() ?: JsonObject()
        val name = body.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("name")
        val url = body.text("catalog_url")?.trim()?.takeIf { it.isNotEmpty() }
        val waters = call.project.rows("rd_waters")
        val found = if (url != null) waters.firstOrNull { it.text("catalog_url") == url }
        else waters.firstOrNull { it.text("catalog_url") == null && it.text("name").equals(name, ignoreCase = true) }
        (found ?: JsonObject().apply {
            addProperty("id", call.project.nextId("rd_waters"))
            addProperty("name", name)
            addProperty("catalog_url", url)
            addProperty("created_at", Project.now())
        }.also { waters += it }).deepCopy()
    }
}
