// Stands for the database function rd_backup134 {action, payload}: "snapshot" lists what the caller's journal
// refers to (the waters of its catches, sessions, plans, specimens, favorites and reference photos, its
// specimens and reference photos), each with its id as origin_id; the restore links them again: "water" finds the
// water by catalog_url (or by name and country) or adds it, "specimen" finds the caller's specimen of that name
// on the water or adds it, "reference" adds a reference photo of the caller's specimen. A link that does not hold
// (unknown water, a specimen of another water or another user, a photo not uploaded) is 40001.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdBackup134 : Action {
    override fun run(call: Call) = rpc(call) {
        when (action) {
            "snapshot" -> snapshot(this)
            "water" -> water(this)
            "specimen" -> specimen(this)
            "reference" -> reference(this)
            else -> unknown()
        }
    }

    private fun snapshot(rpc: Rpc): JsonObject {
        val used = listOf("rd_catches", "rd_fishing_sessions", "rd_journal_plans134", "rd_specimens", "rd_favorites", "rd_reference_images134")
            .flatMap { table -> rpc.mine(table).mapNotNull { it.long("lake_id") } }.toSet()
        fun rows(list: List<JsonObject>, fields: List<String>) = JsonArray().apply {
            list.forEach { row -> add(JsonObject().copy(row, fields).apply { add("origin_id", row.get("id")) }) }
        }
        return JsonObject().apply {
            addProperty("references_version134", "134")
            add("waters134", rows(rpc.project.rows("rd_waters").filter { it.long("id") in used }.map { water ->
                water.deepCopy().apply { if (text("country") == null) addProperty("country", "SI") }
            }, listOf("id", "name", "country", "catalog_url")))
            add("specimens134", rows(rpc.mine("rd_specimens"), listOf("id", "lake_id", "name")))
            add("reference_images134", rows(rpc.mine("rd_reference_images134"), listOf("id", "lake_id", "specimen_id", "photo_path")))
        }
    }

    private fun water(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val url = p.text("catalog_url")?.takeIf { it.isNotBlank() }
        val name = p.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("name is required")
        val country = p.text("country") ?: "SI"
        val waters = rpc.project.rows("rd_waters")
        waters.firstOrNull {
            if (url != null) it.text("catalog_url") == url
            else it.text("catalog_url") == null && it.text("name")?.trim() == name && (it.text("country") ?: "SI") == country
        }?.let { return it }
        return JsonObject().apply {
            addProperty("id", rpc.project.nextId("rd_waters"))
            addProperty("name", name)
            addProperty("catalog_url", url)
            addProperty("country", country)
            addProperty("created_at", Project.now())
        }.also { waters += it }
    }

    private fun specimen(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val lakeId = p.long("lake_id")
        rpc.water(lakeId) ?: changed("water $lakeId does not exist")
        val name = p.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("name is required")
        rpc.mine("rd_specimens").firstOrNull { it.long("lake_id") == lakeId && it.text("name")?.trim() == name }?.let { return it }
        return JsonObject().apply {
            addProperty("id", rpc.project.nextId("rd_specimens"))
            addProperty("owner_id", rpc.user.id)
            addProperty("lake_id", lakeId)
            addProperty("name", name)
            addProperty("created_at", Project.now())
        }.also { rpc.project.rows("rd_specimens") += it }
    }

    private fun reference(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val lakeId = p.long("lake_id")
        val specimenId = p.long("specimen_id")
        rpc.mine("rd_specimens").firstOrNull { it.long("id") == specimenId && it.long("lake_id") == lakeId }
            ?: changed("specimen $specimenId is not the caller's specimen on water $lakeId")
        val path = p.text("photo_path").orEmpty()
        if (!path.startsWith("${rpc.user.id}/") || "fish-photos/$path" !in rpc.project.objects) changed("photo $path is not uploaded")
        rpc.mine("rd_reference_images134").firstOrNull { it.text("photo_path") == path }?.let { existing ->
            if (existing.long("specimen_id") != specimenId) changed("photo $path belongs to another specimen")
            return existing
        }
        return JsonObject().apply {
            addProperty("id", rpc.project.nextId("rd_reference_images134"))
            addProperty("owner_id", rpc.user.id)
            addProperty("lake_id", lakeId)
            addProperty("specimen_id", specimenId)
            addProperty("photo_path", path)
            addProperty("created_at", Project.now())
        }.also { rpc.project.rows("rd_reference_images134") += it }
    }
}
