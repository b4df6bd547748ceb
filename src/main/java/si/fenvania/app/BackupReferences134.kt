/*
 * Checks a backup's water, specimen and reference-image tables, then restores them and rewrites
 * the backup's links to them. validateReferences134 checks that every id is well formed and unique
 * and that every cross-reference points to an existing row. restoreReferences134 runs that check
 * first, then works on a deep copy. It creates waters, then specimens, then reference images
 * through the API, recording each old id against its new one. It then replaces the lake_id and
 * specimen_id values in the dependent rows with the new ids.
 */
package si.fenvania.app

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

private fun JsonObject.rows134(field: String) = rows(field).map { it.asJsonObject }

// Identiteta iz kopije mora biti pozitivno celo število v obsegu Int.
private fun sourceId134(value: JsonElement?): Int {
    require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "Neveljavna identiteta v kopiji." }
    val number = value.asDouble
    // The number must be whole, so 7.0 yields 7, while 2.5 fails because 2.5 differs from 2.0, and
    // 0 fails the positive check.
    require(number.isFinite() && number > 0 && number <= Int.MAX_VALUE && number == number.toInt().toDouble())
    return number.toInt()
}

fun validateReferences134(v: JsonObject) {
    // A backup without the version key is treated as the older format and passes without checks
    // here; restoreReferences134 handles that format separately.
    if (!v.has("references_version134")) return
    require(v.str("references_version134") == "134") { "Nepodprta različica povezav." }
    // Each table is checked for size, object rows and unique id and origin_id values, and is
    // returned keyed by id, so the later lookups find rows by their backup id.
    val arrays = listOf("waters134", "specimens134", "reference_images134").associateWith { name ->
        require(v.get(name)?.isJsonArray == true && v.rows(name).size() <= 50_000)
        val rows = v.rows(name).map { require(it.isJsonObject); it.asJsonObject }
        val ids = rows.map { sourceId134(it.get("id")) }
        val oldIds = rows.map { sourceId134(it.get("origin_id")) }
        require(ids.toSet().size == rows.size && oldIds.toSet().size == rows.size)
        rows.associateBy { sourceId134(it.get("id")) }
    }
    val waters = arrays.getValue("waters134"); val specimens = arrays.getValue("specimens134")
    waters.values.forEach {
        val url = it.str("catalog_url")
        // A water either has a catalog link or, without one, must carry its own name and a
        // two-letter uppercase country code.
        if (url.isNotEmpty()) require(url.length <= 2000 && Regex("^https://www[.]ribiskekarte[.]si/[^?#]+$").matches(url))
        else require(it.str("name").trim().isNotEmpty() && it.str("name").length <= 255 && Regex("^[A-Z]{2}$").matches(it.str("country")))
    }
    specimens.values.forEach { require(waters.containsKey(sourceId134(it.get("lake_id"))) && it.str("name").trim().isNotEmpty() && it.str("name").length <= 120) }
    arrays.getValue("reference_images134").values.forEach { ref ->
        val specimen = specimens[sourceId134(ref.get("specimen_id"))]
        // The photo path must sit under the escaped owner prefix and end in a lowercase hex UUID
        // with .jpg, and the image's lake_id must equal its specimen's lake_id.
        require(specimen != null && specimen.get("lake_id") == ref.get("lake_id") && Regex("^${Regex.escape(v.str("owner"))}/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}[.]jpg$").matches(ref.str("photo_path")))
    }
    val sessions = v.rows134("sessions").associateBy { it.str("id") }
    listOf("sessions", "plans134", "catches").forEach { name -> v.rows(name).forEach { require(waters.containsKey(sourceId134(it.asJsonObject.get("lake_id")))) } }
    v.rows134("catches").forEach { catch ->
        val specimenId = catch.get("specimen_id")
        if (specimenId != null && !specimenId.isJsonNull) {
            val specimen = specimens[sourceId134(specimenId)]
            // A catch may name a specimen only from the same water, and only when match_confirmed
            // is the boolean true.
            require(specimen != null && specimen.get("lake_id") == catch.get("lake_id") && catch.get("match_confirmed")?.isJsonPrimitive == true && catch.get("match_confirmed").asJsonPrimitive.isBoolean && catch.flag("match_confirmed"))
        }
        if (catch.str("session_id").isNotBlank()) require(sessions[catch.str("session_id")]?.get("lake_id") == catch.get("lake_id"))
    }
    v.rows("details").forEach { require(sessions.containsKey(it.asJsonObject.str("session_id"))) }
    // Favorites may only reference waters that have a non-blank catalog_url.
    v.rows("favorites134").forEach { require(waters[sourceId134(it)]?.let { w -> w.str("catalog_url") }.orEmpty().isNotBlank()) }
}

suspend fun restoreReferences134(api: SupabaseApi, auth: String, owner: String, source: JsonObject): JsonObject {
    validateReferences134(source)
    // The copy is edited and returned, and the caller's source object is left unchanged.
    val root = source.deepCopy()
    if (!root.has("references_version134")) {
        // Kopija brez tabel povezav: primerek v bazi mora obstajati in spadati k isti vodi kot ulov.
        root.rows134("catches").filter { it.has("specimen_id") && !it.get("specimen_id").isJsonNull }.forEach { catch ->
            val sameWater = api.backupRows134(auth, "rd_specimens", mapOf("id" to "eq.${sourceId134(catch.get("specimen_id"))}"))
            require(sameWater.size == 1 && sameWater[0].get("lake_id") == catch.get("lake_id")) { "Stara kopija nima podatkov o ribjem primerku. Obnova je ustavljena, identiteta ni bila odstranjena." }
        }
        return root
    }
    val waterMap = mutableMapOf<Int, Int>(); val specimen = mutableMapOf<Int, Int>()
    // Waters are created first because specimens and images look up their new water ids in
    // waterMap.
    root.rows134("waters134").forEach {
        // A blank catalog_url is sent as null.
        val saved = api.backup134(auth, "water", mapOf("source_id" to sourceId134(it.get("origin_id")), "name" to it.str("name"), "country" to it.str("country"), "catalog_url" to it.str("catalog_url").takeIf { url -> url.isNotBlank() }))
        waterMap[sourceId134(it.get("id"))] = sourceId134(saved.get("id"))
    }
    root.rows134("specimens134").forEach {
        val saved = api.backup134(auth, "specimen", mapOf("source_id" to sourceId134(it.get("origin_id")), "lake_id" to waterMap.getValue(sourceId134(it.get("lake_id"))), "name" to it.str("name")))
        specimen[sourceId134(it.get("id"))] = sourceId134(saved.get("id"))
    }
    root.rows134("reference_images134").forEach {
        // The stored path is rebuilt from the owner and the old id, so the photo_path from the
        // backup is only used to look up the photo data. A missing photo is sent as an empty
        // string.
        val oldId = sourceId134(it.get("origin_id")); val path = "$owner/${backupPhotoId134(owner, "reference:$oldId")}.jpg"
        api.restoreBackupPhoto134(auth, path, root.getAsJsonObject("photos")?.str(it.str("photo_path")).orEmpty())
        api.backup134(auth, "reference", mapOf("source_id" to oldId, "lake_id" to waterMap.getValue(sourceId134(it.get("lake_id"))), "specimen_id" to specimen.getValue(sourceId134(it.get("specimen_id"))), "photo_path" to path))
    }
    // For example, a catch with lake_id 7 is rewritten to lake_id 42 when water 7 was created as
    // 42. getValue cannot fail here, because validation already tied every row to a known water.
    listOf("sessions", "catches", "plans134").forEach { root.rows134(it).forEach { item -> item.addProperty("lake_id", waterMap.getValue(sourceId134(item.get("lake_id")))); if (it == "catches" && item.has("specimen_id") && !item.get("specimen_id").isJsonNull) item.addProperty("specimen_id", specimen.getValue(sourceId134(item.get("specimen_id")))) } }
    // Recent waters whose id is invalid or not in waterMap are dropped silently instead of failing
    // the restore.
    root.getAsJsonObject("personal_settings134")?.let { personal -> if (personal.get("recent_planned_waters134")?.isJsonArray == true) personal.add("recent_planned_waters134", JsonArray().also { arr -> personal.rows("recent_planned_waters134").forEach { id -> runCatching { waterMap[sourceId134(id)] }.getOrNull()?.let { arr.add(it) } } }) }
    // Favorites are remapped with getValue, so any water missing from the map throws.
    if (root.has("favorites134")) root.add("favorites134", JsonArray().also { arr -> root.rows("favorites134").forEach { arr.add(waterMap.getValue(sourceId134(it))) } })
    return root
}
