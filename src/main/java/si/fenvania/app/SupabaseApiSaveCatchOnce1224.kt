/*
 * Saves one catch from multipart form fields and a photo by turning the text fields into a typed
 * JSON body, uploading the photo and an optional thumbnail under the caller's identity, then
 * inserting the row. The client request id links these steps. A catch already stored under that id
 * is returned before any upload, and again after a failed insert, so a retry with the same id does
 * not create a second row. Uploaded objects are deleted only when the insert is rejected with a
 * 4xx status other than 409 and no stored row is found.
 */
package si.fenvania.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer

suspend fun SupabaseApi.saveCatchOnce1224Body(
    fields: Map<String, RequestBody>,
    auth: String,
    restore: Boolean,
    image: MultipartBody.Part
): Map<String, Int> {
    val text = fields.mapValuesTo(mutableMapOf()) { (_, body) -> bodyText(body) }
    val optional = text.filterKeys { it in setOf("bait", "fishing_method") }
    // Bait and method are sent only when catchFields134 accepts this auth; unsupported fields are
    // dropped if blank and rejected if any value is non-blank.
    val supportsOptional = optional.isNotEmpty() && catchFields134(auth)
    if (!supportsOptional && optional.values.any(String::isNotBlank)) throw IllegalArgumentException("Podatki so ohranjeni. Za shranjevanje vabe in načina ribolova je potrebna posodobitev storitve.")
    // A missing lake_id throws from getValue, and a non-numeric one throws from toInt.
    val lakeId = text.getValue("lake_id").toInt()
    val water = array(call("/rest/v1/rd_waters", auth = auth, query = mapOf("select" to "id,name", "id" to "eq.$lakeId", "limit" to "1")))
    // The lake must come back from a query made with the caller's auth, and lake_name is copied
    // from that row rather than from the form.
    if (water.size() != 1) throw IllegalArgumentException("Izberi dostopen revir")
    val body = linkedMapOf<String, Any?>("lake_id" to lakeId, "lake_name" to water[0].asJsonObject["name"].asString)
    if (supportsOptional) body.putAll(optional)
    // Absent keys are skipped; "NaN" and "Infinity" parse as doubles but are rejected by require.
    listOf("latitude", "longitude", "weight_kg", "length_cm", "temperature_c", "humidity_pct", "pressure_hpa").forEach { key -> text[key]?.let { val value = it.toDouble(); require(value.isFinite()); body[key] = value } }
    listOf("specimen_id", "weather_code").forEach { key -> text[key]?.let { body[key] = it.toInt() } }
    listOf("city", "municipality", "session_id", "caught_at", "fish_species", "fish_name", "publication_policy", "client_request_id", "photo_sha256").forEach { key -> text[key]?.let { body[key] = it } }
    // Photo features are accepted only on restore, and they are validated in a backup-shaped
    // wrapper before being stored; embedding_model defaults to "visual-v1".
    if (restore) text["photo_features"]?.let { features ->
        validateMediaBackup134(JsonObject().apply { add("catches", JsonArray().apply { add(JsonObject().apply { add("photo_features", JsonParser.parseString(features)); addProperty("embedding_model", text["embedding_model"] ?: "visual-v1") }) }) })
        body["photo_features"] = JsonParser.parseString(features)
        body["embedding_model"] = text["embedding_model"] ?: "visual-v1"
    }
    body["match_confirmed"] = text["confirmed"] == "true"
    // Public anonymity defaults to true and is off only for the exact value "false", while
    // confirmation needs exactly "true".
    body["public_anonymous"] = text["public_anonymous"] != "false"
    if ("share_exact_location" in text) body["share_exact_location"] = text["share_exact_location"] == "true"
    // If the prepare call throws, storageReady stays false and the next save tries again.
    if (!storageReady) {
        call("/functions/v1/prepare-direct-storage", "POST", auth, json(emptyMap<String, Any?>()))
        storageReady = true
    }
    val original = Buffer().also { image.body.writeTo(it) }.readByteArray()
    // The check runs after the whole image is in memory; exactly 4,194,304 bytes is still
    // accepted.
    if (original.size > 4 * 1024 * 1024) throw IllegalArgumentException("Fotografija naj bo manjša od 4 MiB")
    // A supplied id must parse as a UUID. Without one, a random id is used, so a later retry
    // cannot match this save.
    val clientRequestId = text["client_request_id"]?.let { UUID.fromString(it).toString() } ?: UUID.randomUUID().toString()
    body["client_request_id"] = clientRequestId
    val existing = existingCatchId(this, auth, clientRequestId)
    if (existing != null) return existing
    // The path depends only on identity and request id, so a retry writes to the same object and
    // meets the 409 branch.
    val defaultPath = "${identity(auth)}/$clientRequestId.jpg"
    try {
        uploadMediaPhoto134(auth, defaultPath, original) { sent, total -> photoUploads134.tryEmit(PhotoUploadProgress134(clientRequestId, sent, total)) }
    } catch (failure: SupabaseApi.ApiFailure) {
        // A conflict is accepted only when the stored object holds the same bytes.
        if (failure.status != 409 || !privatePhotoBytes(auth, defaultPath).contentEquals(original)) throw failure
    }
    body["photo_path"] = defaultPath
    var thumbnailPath: String? = null
    // Any thumbnail failure, including a failed upload, is swallowed, and thumbnailPath is reset
    // so cleanup skips it.
    try {
        val thumbnail = thumbnail1222(original)
        val path = "${identity(auth)}/${thumbnailId134(clientRequestId)}.jpg"
        thumbnailPath = path
        try {
            uploadMediaPhoto134(auth, path, thumbnail) { _, _ -> }
        } catch (failure: SupabaseApi.ApiFailure) {
            if (failure.status != 409 || !privatePhotoBytes(auth, path).contentEquals(thumbnail)) throw failure
        }
        body["thumbnail_path"] = path
    } catch (e: Exception) {
        // The thumbnail is optional; the catch is saved without it.
        thumbnailPath = null
    }
    try {
        if (!restore) {
            // Ordinary saves get their session id from resolveSession1224, which replaces any id
            // supplied in the form.
            val session = resolveSession1224(
                auth,
                mapOf(
                    "session_id" to body["session_id"],
                    "lake_id" to body["lake_id"],
                    "caught_at" to body["caught_at"],
                    "latitude" to body["latitude"],
                    "longitude" to body["longitude"],
                    "temperature_c" to body["temperature_c"],
                    "humidity_pct" to body["humidity_pct"],
                    "pressure_hpa" to body["pressure_hpa"]
                )
            )
            body["session_id"] = str(session, "id")
        }
        if (restore) body["publication_policy"] = "legacy-private"
        // The row is requested back so its id can be returned.
        return mapOf("id" to array(call("/rest/v1/rd_catches", "POST", auth, json(body), representation = true))[0].asJsonObject["id"].asInt)
    } catch (e: Exception) {
        // The insert may have been stored even though the request failed.
        val stored = runCatching { existingCatchId(this, auth, clientRequestId) }.getOrNull()
        if (stored != null) return stored
        // A rejected request leaves no catch, so the uploaded photos are removed.
        if (e is SupabaseApi.ApiFailure && e.status in 400 until 500 && e.status != 409) {
            // Deletion errors are ignored; listOfNotNull leaves out the thumbnail when it was not
            // uploaded.
            runCatching { call("/storage/v1/object/fish-photos", "DELETE", auth, json(mapOf("prefixes" to listOfNotNull(defaultPath, thumbnailPath)))) }
        }
        throw e
    }
}

/**
 * Returns null when no catch has this request id.
 */
private fun existingCatchId(api: SupabaseApi, auth: String, clientRequestId: String): Map<String, Int>? =
    api.array(api.call("/rest/v1/rd_catches", auth = auth, query = mapOf("select" to "id", "client_request_id" to "eq.$clientRequestId", "limit" to "1"))).firstOrNull()?.asJsonObject?.let { mapOf("id" to it["id"].asInt) }
