// Stands for the database function rd_media134 {action, payload}: "config" (version 134); a catch's gallery
// ("photos": its photos134, or its one photo, with revision134; "save_photos": the caller's uploaded photos become
// the gallery, the first one the catch's photo, when expected_revision is still revision134); and the caller's
// note on a water ("note", "save_note" guarded by its revision, "restore_note" added when there is none yet).
// A stale revision is 40001; a repeat of the last request_id is answered as done.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

/**
 * Serves a catch's photo gallery and the caller's note on each water, changing the project's rows
 * in place. save_photos and save_note first return the stored result when request_id matches the
 * one last applied. They then require the sent revision to equal the stored one (0 when unset), or
 * fail with 40001, and raise it by one. gallery reads photos134 and falls back to the catch's own
 * photo fields when that list is absent.
 */
object RdMedia134 : Action {
    private val photoFields = listOf("photo_path", "thumbnail_path", "photo_sha256")

    override fun run(call: Call) = rpc(call) {
        when (action) {
            "config" -> JsonObject().apply { addProperty("version", "134") }
            "photos" -> gallery(catch(this))
            "save_photos" -> savePhotos(this)
            "note" -> note(this, payload.text("catalog_key"))?.deepCopy() ?: JsonObject().apply {
                addProperty("catalog_key", payload.text("catalog_key"))
                addProperty("body", "")
                addProperty("revision", 0)
            }
            "save_note" -> saveNote(this)
            "restore_note" -> note(this, payload.text("catalog_key")) ?: newNote(this).apply {
                addProperty("body", payload.text("body").orEmpty())
                addProperty("revision", 1)
                addProperty("request_id", payload.text("request_id"))
            }
            else -> unknown()
        }
    }

    private fun catch(rpc: Rpc): JsonObject = rpc.payload.long("id").let { id ->
        rpc.mine("rd_catches").firstOrNull { it.long("id") == id } ?: missing("catch $id not found")
    }

    private fun gallery(catch: JsonObject) = JsonObject().apply {
        add("id", catch.get("id"))
        addProperty("revision134", catch.long("revision134") ?: 0L)
        add("photos", catch.getAsJsonArray("photos134")?.deepCopy()
            ?: JsonArray().apply { if (catch.text("photo_path") != null) add(JsonObject().copy(catch, photoFields)) })
    }

    private fun savePhotos(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val catch = catch(rpc)
        val requestId = p.text("request_id") ?: invalid("request_id is required")
        if (catch.text("photos_request134") == requestId) return gallery(catch)
        if ((catch.long("revision134") ?: 0L) != p.long("expected_revision")) changed("catch ${p.text("id")} was changed")
        val photos = p.getAsJsonArray("photos")?.map { it.asJsonObject }?.takeIf { it.isNotEmpty() } ?: invalid("photos must not be empty")
        photos.flatMap { listOfNotNull(it.text("photo_path"), it.text("thumbnail_path")) }.forEach { path ->
            if (!path.startsWith("${rpc.user.id}/") || "fish-photos/$path" !in rpc.project.objects) invalid("photo $path is not uploaded")
        }
        if (photos.any { it.text("photo_path") == null }) invalid("every photo needs its photo_path")
        catch.add("photos134", JsonArray().apply { photos.forEach { add(JsonObject().copy(it, photoFields)) } })
        photoFields.forEach { catch.add(it, photos.first().get(it)?.deepCopy()) }
        catch.addProperty("revision134", (catch.long("revision134") ?: 0L) + 1)
        catch.addProperty("photos_request134", requestId)
        catch.touched()
        return gallery(catch)
    }

    private fun note(rpc: Rpc, key: String?): JsonObject? =
        rpc.mine("rd_water_notes134").firstOrNull { key != null && it.text("catalog_key") == key }

    private fun newNote(rpc: Rpc) = JsonObject().apply {
        addProperty("owner_id", rpc.user.id)
        addProperty("catalog_key", rpc.payload.text("catalog_key") ?: invalid("catalog_key is required"))
        addProperty("created_at", Project.now())
        addProperty("updated_at", Project.now())
    }.also { rpc.project.rows("rd_water_notes134") += it }

    private fun saveNote(rpc: Rpc): JsonObject {
        val p = rpc.payload
        val body = p.text("body") ?: invalid("body is required")
        val requestId = p.text("request_id") ?: invalid("request_id is required")
        val note = note(rpc, p.text("catalog_key"))
        if (note != null && note.text("request_id") == requestId) return note
        if ((note?.long("revision") ?: 0L) != p.long("revision")) changed("note on ${p.text("catalog_key")} was changed")
        return (note ?: newNote(rpc)).apply {
            addProperty("body", body)
            addProperty("revision", (note?.long("revision") ?: 0L) + 1)
            addProperty("request_id", requestId)
        }.touched()
    }
}
