// Stands for the home server's multipart routes (see HomeServer.kt), for one caller ([auth], Supabase user [uid]):
// POST /catches stores the photo in fish-photos/<uid>/ and the catch in rd_catches; POST /match lists the caller's
// specimens seen in catches at that lake, scored from the stored catch rows (no image recognition: a catch whose
// photo_sha256 is the photo's own counts as the same fish); POST /import/zip reads the archive's entries, one folder
// per specimen holding its photos, and reports what it finds without storing anything.
package si.fenvania.stubs.home

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.jsonReply

/** One part of a multipart/form-data body; [filename] is set for a file. */
internal class Part(val name: String, val filename: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

internal class HomeUploads(private val server: HomeServer, private val auth: String, private val uid: String) {
    /** The catch fields the app sends, as stored in rd_catches (numbers as numbers). */
    private val decimals = listOf("latitude", "longitude", "weight_kg", "length_cm", "temperature_c", "humidity_pct", "pressure_hpa")
    private val integers = listOf("specimen_id", "weather_code")
    private val texts = listOf(
        "city", "municipality", "session_id", "caught_at", "fish_species", "fish_name", "publication_policy",
        "client_request_id", "photo_sha256", "notes", "bait", "fishing_method",
    )

    /** Answers {id}; a client_request_id already stored gives the stored catch's id again. */
    fun saveCatch(exchange: Exchange): MockResponse {
        val parts = parts(exchange) ?: return detail(400, "Pričakovan je multipart/form-data")
        val fields = parts.filter { it.filename == null }.associate { it.name to it.text }
        val photo = parts.firstOrNull { it.filename != null }?.bytes ?: return detail(422, "Fotografija manjka")
        val lakeId = fields["lake_id"]?.toIntOrNull() ?: return detail(422, "lake_id manjka")
        val water = server.supabase("GET", "rest/v1/rd_waters", auth, query = mapOf("select" to "id,name", "id" to "eq.$lakeId"))
        val lake = water.json().asJsonArray.firstOrNull()?.asJsonObject ?: return detail(422, "Izberi dostopen revir")
        val requestId = fields["client_request_id"]
        if (requestId != null) {
            val stored = server.supabase("GET", "rest/v1/rd_catches", auth, query = mapOf("select" to "id", "client_request_id" to "eq.$requestId"))
            stored.json().asJsonArray.firstOrNull()?.let { return jsonReply(200, JsonObject().apply { add("id", it.asJsonObject["id"]) }) }
        }
        val hash = sha256(photo)
        val path = "$uid/${requestId ?: hash}.jpg"
        val upload = server.supabase("POST", "storage/v1/object/fish-photos/$path", auth, bytes = photo, contentType = "image/jpeg")
        if (!upload.ok && upload.status != 409) return upload.response
        val row = JsonObject().apply {
            addProperty("lake_id", lakeId)
            add("lake_name", lake["name"])
            decimals.forEach { key -> fields[key]?.toDoubleOrNull()?.let { addProperty(key, it) } }
            integers.forEach { key -> fields[key]?.toIntOrNull()?.let { addProperty(key, it) } }
            texts.forEach { key -> fields[key]?.let { addProperty(key, it) } }
            if (!has("photo_sha256")) addProperty("photo_sha256", hash)
            addProperty("photo_path", path)
            addProperty("match_confirmed", fields["confirmed"] == "true")
            addProperty("public_anonymous", fields["public_anonymous"] != "false")
            if ("share_exact_location" in fields) addProperty("share_exact_location", fields["share_exact_location"] == "true")
        }
        val saved = server.supabase("POST", "rest/v1/rd_catches", auth, row, query = mapOf("select" to "id"), prefer = "return=representation")
        if (!saved.ok) return saved.response
        return jsonReply(200, JsonObject().apply { add("id", saved.json().asJsonArray[0].asJsonObject["id"]) })
    }

    /**
     * Candidates are the caller's specimens of the lake that have catches there. local_score is the specimen's share
     * of those catches, global_score 1 when one of its catches (at any lake) has this very photo, else 0; score is
     * the higher of the two. Best first, then by name.
     */
    fun match(exchange: Exchange): MockResponse {
        val parts = parts(exchange) ?: return detail(400, "Pričakovan je multipart/form-data")
        val lakeId = parts.firstOrNull { it.name == "lake_id" }?.text?.trim()?.toIntOrNull() ?: return detail(422, "lake_id manjka")
        val photo = parts.firstOrNull { it.filename != null }?.bytes ?: return detail(422, "Fotografija manjka")
        val hash = sha256(photo)
        val specimens = server.supabase("GET", "rest/v1/rd_specimens", auth, query = mapOf("select" to "id,name", "lake_id" to "eq.$lakeId"))
            .json().asJsonArray.objects()
        val catches = server.supabase("GET", "rest/v1/rd_catches", auth, query = mapOf(
            "select" to "lake_id,specimen_id,photo_sha256", "specimen_id" to "not.is.null",
        )).json().asJsonArray.objects()
        val here = catches.filter { it["lake_id"]?.takeUnless { v -> v.isJsonNull }?.asInt == lakeId }
        val candidates = specimens.mapNotNull { specimen ->
            val id = specimen["id"].asInt
            val seen = here.count { it["specimen_id"].asInt == id }
            if (seen == 0) return@mapNotNull null
            val local = seen.toDouble() / here.size
            val same = catches.any { it["specimen_id"].asInt == id && it["photo_sha256"]?.takeUnless { v -> v.isJsonNull }?.asString == hash }
            val global = if (same) 1.0 else 0.0
            JsonObject().apply {
                addProperty("specimen_id", id)
                add("name", specimen["name"])
                addProperty("score", maxOf(local, global))
                addProperty("global_score", global)
                addProperty("local_score", local)
            }
        }.sortedWith(compareByDescending<JsonObject> { it["score"].asDouble }.thenBy { it["name"].asString })
        return jsonReply(200, JsonObject().apply {
            addProperty("decision", when {
                candidates.isEmpty() -> "no_candidates"
                candidates[0]["global_score"].asDouble == 1.0 -> "same_photo"
                else -> "review"
            })
            add("candidates", JsonArray().also { array -> candidates.forEach(array::add) })
        })
    }

    /**
     * Reads the ZIP's entries: every image (jpg, jpeg, png, webp) in a folder counts as a photo of the specimen the
     * folder names; created_specimens counts those folders. An image outside a folder, or another file, is an error.
     */
    fun importZip(exchange: Exchange): MockResponse {
        val parts = parts(exchange) ?: return detail(400, "Pričakovan je multipart/form-data")
        val file = parts.firstOrNull { it.filename != null } ?: return detail(422, "Datoteka manjka")
        val specimens = mutableSetOf<String>()
        var images = 0
        var entries = 0
        val errors = JsonArray()
        fun error(name: String, message: String) = errors.add(JsonObject().apply {
            addProperty("file", name)
            addProperty("error", message)
        })
        try {
            ZipInputStream(file.bytes.inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entries++
                    if (entry.isDirectory) continue
                    val name = entry.name
                    val folder = name.substringBeforeLast('/', "")
                    when {
                        name.substringAfterLast('.').lowercase() !in setOf("jpg", "jpeg", "png", "webp") -> error(name, "Ni fotografija")
                        folder.isEmpty() -> error(name, "Fotografija ni v mapi primerka")
                        else -> {
                            specimens += folder
                            images++
                        }
                    }
                }
            }
        } catch (e: ZipException) {
            entries = 0
        }
        if (entries == 0) return detail(400, "Datoteka ni ZIP arhiv")
        return jsonReply(200, JsonObject().apply {
            addProperty("created_specimens", specimens.size)
            addProperty("imported_images", images)
            add("errors", errors)
        })
    }

    /** The parts of a multipart body; null when the request is not multipart. */
    private fun parts(exchange: Exchange): List<Part>? {
        val boundary = exchange.header("Content-Type")?.toMediaType()?.parameter("boundary") ?: return null
        val parts = mutableListOf<Part>()
        MultipartReader(Buffer().write(exchange.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                parts += Part(name, filename, part.body.readByteArray())
            }
        }
        return parts
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
