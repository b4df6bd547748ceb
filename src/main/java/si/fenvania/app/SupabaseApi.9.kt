package si.fenvania.app

import android.content.Context
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class SupabaseApi : Api {
    var localContext: Context? = null

    class ApiFailure(val status: Int, message: String) : IOException(message)

    suspend fun restoreJournalBackup(auth: String, sourceBackup: JsonObject): Unit = withContext(Dispatchers.IO) {
        require(
            str(sourceBackup, "format") == "ribiski-dnevnik-backup-v1" &&
                str(sourceBackup, "owner") == identity(auth)
        ) { "Izberi varnostno kopijo tega računa." }
        validateMediaBackup134(sourceBackup)
        val backup = restoreReferences134(this@SupabaseApi, auth, identity(auth), sourceBackup)
        /**
         * restoreReferences134 returns a new object, and the rest of the restore reads only that
         * object. So format, owner and media are checked again on it.
         */
        require(
            str(backup, "format") == "ribiski-dnevnik-backup-v1" &&
                str(backup, "owner") == identity(auth)
        ) { "Izberi varnostno kopijo tega računa." }
        validateMediaBackup134(backup)
        val sessions = backup.getAsJsonArray("sessions")
        val catches = backup.getAsJsonArray("catches")
        require(sessions.size() <= 50_000 && catches.size() <= 50_000)
        val existingTrips = fishingSessions(auth).map { str(it, "id") }.toMutableSet()
        sessions.forEach { element ->
            val session = element.asJsonObject
            if (str(session, "id") !in existingTrips) {
                val row = session.deepCopy()
                // Server-managed fields and legacy trip-edit data are dropped before the trip is created again.
                listOf(
                    "owner_id", "created_at", "starts_on", "ends_on",
                    "trip_edit_request134", "trip_edit_hash134", "trip_edit_result134"
                ).forEach { row.remove(it) }
                call("/rest/v1/rd_fishing_sessions", "POST", auth, json(row))
                // The ID is recorded so that a trip repeated in the backup is posted once.
                existingTrips.add(str(session, "id"))
            }
        }
        val existingCatchRows = mutableListOf<JsonObject>()
        /**
         * Rows are paged 500 at a time until a short page arrives. For example, 1,200 rows are
         * read at offsets 0, 500 and 1000, and the third page of 200 ends the loop.
         */
        for (offset in generateSequence(0) { it + 500 }) {
            val page = array(
                call(
                    "/rest/v1/rd_catches", auth = auth,
                    query = mapOf(
                        "select" to "id,client_request_id,photo_path",
                        "order" to "id",
                        "limit" to "500",
                        "offset" to offset.toString()
                    )
                )
            ).map { it.asJsonObject }
            existingCatchRows += page
            if (page.size < 500) break
        }
        val existing = existingCatchRows.map { it.get("id").asInt }.toSet()
        val clientIds = existingCatchRows.map { str(it, "client_request_id") }.filter { it.isNotBlank() }.toSet()
        catches.forEach { element ->
            val catch = element.asJsonObject
            val originalClientId = restoredCatchRequestId(identity(auth), catch)
            val restoredClientId = restoredPhotoRequestId134(identity(auth), catch)
            val exactBackup = rows(catch, "photos134").size() > 0
            val restoreStateKey = DiskCache1224.digest("${identity(auth)}:$restoredClientId")
            val restoreState = localContext?.getSharedPreferences("backup-restore134", Context.MODE_PRIVATE)
            // A catch is resumed only when the backup carries photos134 and an earlier run left
            // this catch's flag set. That bypasses both skip checks below.
            val resumeExactAttachment = exactBackup && restoreState?.getBoolean(restoreStateKey, false) == true
            if (
                existingCatchRows.any { it.get("id") == catch.get("id") && str(it, "photo_path") == str(catch, "photo_path") } &&
                !resumeExactAttachment
            ) {
                return@forEach
            }
            // A catch is skipped if either its restored or its original request ID is already on
            // the server.
            if (
                !resumeExactAttachment &&
                (restoredClientId in clientIds || originalClientId in clientIds)
            ) {
                return@forEach
            }
            val photo = str(backup.getAsJsonObject("photos"), str(catch, "photo_path"))
            // Any catch whose photo is not a JPEG data URL, or decodes to more than 4,194,304
            // bytes, aborts the whole restore.
            require(photo.startsWith("data:image/jpeg;base64,"))
            val jpeg = Base64.decode(photo.substringAfter(','), Base64.DEFAULT)
            require(jpeg.size <= 4_194_304)
            val textType = "text/plain".toMediaType()
            val fieldNames = listOf(
                "lake_id", "caught_at", "latitude", "longitude", "weight_kg", "length_cm",
                "fish_species", "fish_name", "client_request_id", "bait", "fishing_method",
                "session_id", "specimen_id", "city", "municipality", "temperature_c",
                "humidity_pct", "pressure_hpa", "weather_code", "share_exact_location",
                "photo_sha256", "public_anonymous", "photo_features", "embedding_model"
            )
            // Absent and JSON-null fields are left out. photo_features is sent as JSON text. In
            // the map sum the right side wins, so client_request_id is always the restored ID.
            val fields = fieldNames.filter { catch.has(it) && !catch.get(it).isJsonNull }.associateWith {
                val value = catch.get(it)
                (if (it == "photo_features") value.toString() else value.asString).toRequestBody(textType)
            } + mapOf(
                "confirmed" to flag(catch, "match_confirmed").toString().toRequestBody(textType),
                "publication_policy" to "legacy-private".toRequestBody(textType),
                // The restored request ID replaces the backup's own client_request_id.
                "client_request_id" to restoredClientId.toRequestBody(textType)
            )
            // The attachment intent is recorded before the upload and cleared once the media is
            // restored, so a retry resumes this request ID instead of creating another attachment.
            if (exactBackup) {
                // For photo backups the intent flag must be committed before the upload. With no
                // local context, or a failed commit, the catch is refused rather than uploaded
                // untracked.
                val recorded = restoreState?.edit()?.putBoolean(restoreStateKey, true)?.commit() == true
                if (restoreState == null || !recorded) throw IllegalStateException("Lokalna shramba ni dosegljiva.")
            }
            val row = saveCatchOnce1224(
                auth, fields,
                MultipartBody.Part.createFormData(
                    "image", "fish.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())
                ), true
            )
            restoreCatchMedia134(auth, backup, catch, (row.getValue("id") as Number).toInt())
            // The flag is cleared only after restoreCatchMedia134 returns. If the media step
            // throws, the flag stays set and the next run resumes with the same restored request
            // ID.
            if (exactBackup) check(restoreState!!.edit().remove(restoreStateKey).commit())
        }
        rows(backup, "details").forEach { element ->
            val row = element.asJsonObject
            if (row.has("fishing_method")) journal134(auth, "restore_trip", row.entrySet().associate { it.key to it.value })
            else journalUpdates(auth, "restore_trip_details", mapOf(
                "session_id" to str(row, "session_id"), "bait" to str(row, "bait"),
                "gear" to str(row, "gear"), "started_at" to str(row, "started_at"),
                "ended_at" to str(row, "ended_at")
            ))
        }
        val notesRow = featureRows(auth, "rd_journal_notes").firstOrNull()
        val notes = notesRow?.getAsJsonObject("document")?.deepCopy() ?: JsonObject()
        val sourceNotes = backup.getAsJsonObject("notes") ?: JsonObject()
        /**
         * Existing gear and plan entries are kept, and backup entries are appended only when their
         * id is new. The server row's revision is sent, or 0 when no notes exist yet.
         */
        listOf("gear", "plans").forEach { collection ->
            val destination = JsonArray()
            rows(notes, collection).forEach { destination.add(it) }
            val ids = rows(notes, collection).map { str(it.asJsonObject, "id") }.toSet()
            rows(sourceNotes, collection).filter { str(it.asJsonObject, "id") !in ids }.forEach { destination.add(it) }
            notes.add(collection, destination)
        }
        journalUpdates(auth, "save_notes", mapOf(
            "revision" to (notesRow?.get("revision")?.asInt ?: 0), "document" to notes
        ))
        rows(backup, "plans134").forEach { element ->
            journal134(auth, "restore_plan", element.asJsonObject.entrySet().associate { it.key to it.value })
        }
        if (rows(backup, "checklist134").size() > 0) {
            val checklist = featureRows(auth, "rd_journal_checklists134").firstOrNull()
            val checklistItems = JsonArray()
            val existingChecklistIds = checklist?.let { rows(it, "items") }
                ?.also { items -> items.forEach { checklistItems.add(it) } }
                ?.map { str(it.asJsonObject, "id") }?.toSet() ?: emptySet()
            rows(backup, "checklist134").filter { str(it.asJsonObject, "id") !in existingChecklistIds }
                .forEach { checklistItems.add(it) }
            journal134(auth, "save_checklist", mapOf(
                "revision" to (checklist?.get("revision")?.asInt ?: 0), "items" to checklistItems
            ))
        }
        rows(backup, "water_notes134").forEach { element ->
            val row = element.asJsonObject
            // A new random request ID is generated for each note on every run.
            media134(auth, "restore_note", mapOf(
                "catalog_key" to str(row, "catalog_key"), "body" to str(row, "body"),
                "request_id" to UUID.randomUUID().toString()
            ))
        }
        if (backup.has("favorites134")) {
            val saved = favorites1222(auth).toMutableSet()
            rows(backup, "favorites134").forEach { element ->
                val lake = element.asInt
                if (lake !in saved) {
                    // A 409 is accepted only if the lake now shows up in the server's favorites.
                    // Any other failure is rethrown.
                    try { favorite1222(auth, lake, true) } catch (failure: ApiFailure) {
                        if (failure.status != 409 || lake !in favorites1222(auth)) throw failure
                    }
                    saved.add(lake)
                }
            }
        }
        /**
         * Personal settings are applied only when a local context is set. Otherwise they are
         * skipped without error.
         */
        backup.getAsJsonObject("personal_settings134")?.let { encoded ->
            localContext?.let { context -> restorePersonalSettings134(context, encoded, identity(auth)) }
        }
    }
}
