/*
 * Builds and checks the media parts of a backup: it expands a catch into photo rows, derives
 * repeatable UUIDs for backed-up photos, moves personal settings between shared preferences and
 * JSON, and validates an incoming backup. Validation is a chain of require calls, so the first bad
 * field throws IllegalArgumentException. Restoring language and appearance settings fills only
 * keys that are not already stored, so choices made on the device are kept over the backup's
 * values. restoredPhotoRequestId134 feeds restoredCatchRequestId into backupPhotoId134 to name a
 * restored catch's photo.
 */
package si.fenvania.app

import android.content.Context
import android.util.Base64
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * When photos134 is absent or empty, one row is built from the catch's own top-level photo fields,
 * so a single-photo catch still yields exactly one row.
 */
internal fun backupPhotoRows134(c: JsonObject): List<JsonObject> = rows(c, "photos134").map { it.asJsonObject }.ifEmpty { listOf(JsonObject().also { photo ->
    photo.addProperty("photo_path", str(c, "photo_path"))
    photo.addProperty("thumbnail_path", str(c, "thumbnail_path"))
    photo.addProperty("photo_sha256", str(c, "photo_sha256"))
}) }

internal fun backupPhotoId134(owner: String, key: String): String {
    // Takes the first 16 bytes of SHA-256 over owner and key, so the same pair always yields the
    // same ID.
    val bytes = MessageDigest.getInstance("SHA-256").digest("$owner:backup-photo134:$key".toByteArray(Charsets.UTF_8)).copyOf(16)
    // Version and variant bits of a name-based UUID
    bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
    bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
    // ByteBuffer reads big-endian by default, so bytes 0–7 become the most significant half and
    // bytes 8–15 the least.
    val buffer = ByteBuffer.wrap(bytes)
    return UUID(buffer.long, buffer.long).toString()
}

internal fun personalSettings134(context: Context, owner: String = ""): JsonObject = JsonObject().apply {
    // Entries from backupPreferences134 go in first, so the language, outdoor and theme values
    // added below overwrite any keys with the same names.
    if (owner.isNotBlank()) backupPreferences134(context, owner).entrySet().forEach { add(it.key, it.value) }
    // A stored code not found in Languages1222.names is left out of the export.
    context.getSharedPreferences("rd-language", Context.MODE_PRIVATE).getString("code", null)?.takeIf { Languages1222.names.containsKey(it) }?.let { addProperty("language", it) }
    context.getSharedPreferences("rd-appearance", Context.MODE_PRIVATE).also { pref ->
        if (pref.contains("outdoor")) addProperty("outdoor", pref.getBoolean("outdoor", false))
        pref.getString("mode", null)?.takeIf { it in listOf("system", "light", "dark") }?.let { addProperty("theme", it) }
    }
}

internal fun restorePersonalSettings134(context: Context, value: JsonObject, owner: String = "") {
    if (owner.isNotBlank()) restorePreferences134(context, value, owner)
    // check turns a failed commit into IllegalStateException.
    context.getSharedPreferences("rd-language", Context.MODE_PRIVATE).also { pref -> if (!pref.contains("code") && str(value, "language") in Languages1222.names) check(pref.edit().putString("code", str(value, "language")).commit()) }
    context.getSharedPreferences("rd-appearance", Context.MODE_PRIVATE).also { pref ->
        val editor = pref.edit()
        // Only a real JSON boolean is taken; a string such as "true" is ignored.
        if (!pref.contains("outdoor") && value.get("outdoor")?.isJsonPrimitive == true && value["outdoor"].asJsonPrimitive.isBoolean) editor.putBoolean("outdoor", value["outdoor"].asBoolean)
        if (!pref.contains("mode") && str(value, "theme") in listOf("system", "light", "dark")) editor.putString("mode", str(value, "theme"))
        // Commits even when nothing was put; a failed write throws through check.
        check(editor.commit())
    }
}

internal fun validateMediaBackup134(backup: JsonObject) {
    if (backup.has("owner")) {
        // These shape checks run only for backups that carry an owner.
        require(backup["catches"]?.isJsonArray == true && backup["sessions"]?.isJsonArray == true && backup["photos"]?.isJsonObject == true)
        require(rows(backup, "catches").size() <= 50_000 && rows(backup, "sessions").size() <= 50_000)
        val owner = str(backup, "owner")
        rows(backup, "catches").forEach { require(it.isJsonObject && str(it.asJsonObject, "photo_path").isNotBlank()) }
        (rows(backup, "catches") + rows(backup, "reference_images134")).forEach { element ->
            val catchRow = element.asJsonObject
            (listOf(str(catchRow, "photo_path"), str(catchRow, "thumbnail_path")) + rows(catchRow, "photos134").flatMap { listOf(str(it.asJsonObject, "photo_path"), str(it.asJsonObject, "thumbnail_path")) }).filter { it.isNotBlank() }.forEach { key ->
                val data = str(backup.getAsJsonObject("photos"), key)
                require(key.startsWith("$owner/") && !key.contains("..") && data.length <= 5_592_432 && data.matches(Regex("^data:image/jpeg;base64,[A-Za-z0-9+/]+={0,2}$"))) { "V kopiji manjka veljavna lastna fotografija." }
                require(Base64.decode(data.substringAfter(','), Base64.DEFAULT).size <= 4 * 1024 * 1024)
            }
        }
    }
    rows(backup, "catches").forEach { element ->
        val row = element.asJsonObject
        val features = row["photo_features"]; if (features != null && !features.isJsonNull) {
            // An empty model name is treated as visual-v1. Unknown models map to 0, which makes
            // the require fail.
            val expected = when (str(row, "embedding_model")) { "visual-v1", "" -> 64; "mobilenet-v3-small-v1" -> 1024; else -> 0 }
            require(expected > 0 && features.isJsonArray && features.asJsonArray.size() == expected && features.asJsonArray.all { it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asDouble.isFinite() }) { "Neveljavni podatki prepoznavanja v varnostni kopiji." }
        }
    }
    if (backup.has("favorites134")) {
        require(backup["favorites134"].isJsonArray && rows(backup, "favorites134").size() <= 50_000)
        // 3.0 passes, but 3.5 fails because asInt truncates it to 3. Zero and negative values also
        // fail. runCatching turns conversion errors into false.
        rows(backup, "favorites134").forEach { require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber && runCatching { it.asDouble.isFinite() && it.asDouble == it.asInt.toDouble() && it.asInt > 0 }.getOrDefault(false)) { "Neveljavne priljubljene vode v varnostni kopiji." } }
    }
    if (backup.has("media_version134")) require(str(backup, "media_version134") == "134") { "Nepodprta različica varnostne kopije." }
    if (backup.has("water_notes134")) {
        require(backup["water_notes134"].isJsonArray && backup["water_notes134"].asJsonArray.size() <= 50_000)
        backup["water_notes134"].asJsonArray.forEach { row ->
            require(row.isJsonObject)
            val note = row.asJsonObject
            // The catalog key must be an https URL on that host with no query or fragment. The
            // body must be a JSON string, not a number.
            require(str(note, "catalog_key").length <= 2_000 && str(note, "catalog_key").matches(Regex("^https://www[.]ribiskekarte[.]si/[^?#]+$")) && note["body"]?.isJsonPrimitive == true && note["body"].asJsonPrimitive.isString && str(note, "body").length <= 10_000) { "Neveljavne osebne opombe v varnostni kopiji." }
        }
    }
    rows(backup, "catches").forEach { element ->
        val catchRow = element.asJsonObject
        if (catchRow.has("photos134")) {
            require(catchRow["photos134"].isJsonArray && rows(catchRow, "photos134").size() <= 5)
            val paths = rows(catchRow, "photos134").map { item -> require(item.isJsonObject && item.asJsonObject["photo_path"]?.isJsonPrimitive == true && item.asJsonObject["photo_path"].asJsonPrimitive.isString); str(item.asJsonObject, "photo_path") }
            // The same photo path appearing twice in one gallery is rejected.
            require(paths.toSet().size == paths.size) { "Neveljavna galerija v varnostni kopiji." }
        }
    }
}

/**
 * For a given owner and catch, the same primary photo path always gives the same ID.
 */
internal fun restoredPhotoRequestId134(owner: String, c: JsonObject) = backupPhotoId134(owner, "catch:${restoredCatchRequestId(owner, c)}:${str(c, "photo_path")}")
