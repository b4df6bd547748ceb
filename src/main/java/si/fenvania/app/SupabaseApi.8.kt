package si.fenvania.app

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

class SupabaseApi(internal val gson: Gson) : Api {
  class ApiFailure(val status: Int, message: String) : IOException(message)
  internal var localContext: Context? = null

  // Builds the full journal backup as UTF-8 JSON bytes, with the photos embedded as base64.
  suspend fun exportJournalBackup(auth: String): ByteArray = withContext(Dispatchers.IO) {
    val backup = backup134(auth, "snapshot")
    require(backup.str("references_version134") == "134") { "Za popolno varnostno kopijo je potrebna posodobitev storitve." }
    backup.addProperty("format", "ribiski-dnevnik-backup-v1")
    backup.addProperty("owner", identity(auth))
    backup.addProperty("created_at", Instant.now().toString())
    val catches = JsonArray()
    // Page through all catches, 500 rows per request.
    var offset = 0
    while (true) {
      val batch = array(call("/rest/v1/rd_catches", auth = auth, query = mapOf("select" to "*", "order" to "id", "limit" to "500", "offset" to offset.toString())))!!
      batch.forEach { catches.add(it) }
      // A short page ends the loop. A total that is an exact multiple of 500, e.g. 1000, costs one
      // extra empty request.
      if (batch.size() < 500) break
      offset += 500
    }
    backup.add("catches", catches)
    backup.add("sessions", gson.toJsonTree(fishingSessions(auth)))
    backup.add("details", gson.toJsonTree(featureRows(auth, "rd_trip_details")))
    // Only the first notes row is used. With no rows, an empty object is stored.
    backup.add("notes", featureRows(auth, "rd_journal_notes").firstOrNull()?.getAsJsonObject("document") ?: JsonObject())
    // Plans and checklists are included only when the journal config reports version 134; a missing config (404) is skipped.
    val journalConfig = try { journal134(auth, "config") } catch (ex: ApiFailure) { if (ex.status != 404) throw ex; null }
    if (journalConfig?.isJsonObject == true && journalConfig.asJsonObject.str("version") == "134") {
      backup.add("plans134", gson.toJsonTree(featureRows(auth, "rd_journal_plans134")))
      backup.add("checklist134", featureRows(auth, "rd_journal_checklists134").firstOrNull()?.getAsJsonArray("items") ?: JsonArray())
    }
    backup.add("favorites134", gson.toJsonTree(favorites1222(auth)))
    // A missing media config (404) is accepted only when no catch carries photos134.
    val mediaConfig = try { media134(auth, "config") } catch (ex: ApiFailure) {
      // Any status other than 404 still propagates, and so does a 404 when some catch has
      // photos134.
      if (ex.status != 404 || catches.any { it.asJsonObject.has("photos134") }) throw ex
      null
    }
    if (mediaConfig != null) {
      require(mediaConfig.str("version") == "134") { "Za popolno varnostno kopijo je potrebna posodobitev storitve." }
      backup.addProperty("media_version134", 134)
      // Page through the water notes; reaching 50000 rows is rejected.
      val waterNotes = JsonArray()
      var notesOffset = 0
      while (true) {
        val batch = array(call(
          "/rest/v1/rd_water_notes134",
          auth = auth,
          query = mapOf(
            "select" to "catalog_key,body,revision,updated_at",
            "order" to "catalog_key",
            "limit" to "500",
            "offset" to notesOffset.toString(),
          ),
        ))!!
        batch.forEach { waterNotes.add(it) }
        if (batch.size() < 500) break
        notesOffset += 500
        // The check runs after the increment, so 100 full pages (50000 rows) throw
        // IllegalArgumentException even if the next page would be empty.
        require(notesOffset < 50_000)
      }
      backup.add("water_notes134", waterNotes)
    }
    // Personal settings are added only when a local context is available.
    localContext?.let { backup.add("personal_settings134", personalSettings134(it, identity(auth))) }
    val photos = JsonObject(); val paths = catches.flatMap { it.asJsonObject.backupPhotoRows134() }.flatMap { listOf(it.str("photo_path"), it.str("thumbnail_path")) } + rows(backup, "reference_images134").map { it.asJsonObject.str("photo_path") }
    // Blank paths are dropped and duplicates fetched once. NO_WRAP keeps each base64 value on one
    // line, without newlines inside the data URI.
    paths.filter { it.isNotBlank() }.distinct().forEach { path -> photos.addProperty(path, "data:image/jpeg;base64," + Base64.encodeToString(privatePhotoBytes(auth, path), Base64.NO_WRAP)) }
    backup.add("photos", photos)
    // Validation runs only after every section and photo is added, so it checks the finished
    // document.
    backup.validateMediaBackup134()
    backup.validateReferences134()
    backup.toString().toByteArray(Charsets.UTF_8)
  }
}
