// Stands for Supabase Storage (/storage/v1/object): upload (POST creates, a second POST of the same path is a 409
// unless x-upsert: true; PUT replaces), download with the bearer token, DELETE of {prefixes} from a bucket, and
// signed URLs (POST /object/sign/<bucket>/<path> {expiresIn} gives a relative "/object/sign/…?token=…" that GET
// then serves without a token of the user, until it expires). Users write in the folder named by their id
// and read there; admins read every folder, and any signed-in user reads rd-media. Signed uploads (PUT
// /object/upload/sign/…) are served by rpc2/IssueReportUpload.kt.
package si.fenvania.stubs.supabase

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.bytesReply
import si.fenvania.stubs.jsonReply
import si.fenvania.stubs.supabase.rpc2.signedUpload

internal class Storage(private val project: Project) {
    fun handle(call: Call): MockResponse {
        val parts = call.url.pathSegments.drop(2)
        if (parts.firstOrNull() != "object" || parts.size < 2) return error(404, "not_found", "Route not found")
        return when {
            parts[1] == "upload" && parts.getOrNull(2) == "sign" && parts.size >= 5 && call.method == "PUT" -> signedUpload(call, parts[3], parts.drop(4).joinToString("/"))
            parts[1] == "sign" && parts.size >= 4 && call.method == "POST" -> sign(call, parts[2], parts.drop(3).joinToString("/"))
            parts[1] == "sign" && parts.size >= 4 && call.method == "GET" -> signedDownload(call, parts[2], parts.drop(3).joinToString("/"))
            parts[1] == "authenticated" && parts.size >= 4 && call.method == "GET" -> download(call, parts[2], parts.drop(3).joinToString("/"))
            parts.size == 2 && call.method == "DELETE" -> delete(call, parts[1])
            parts.size >= 3 && call.method in setOf("POST", "PUT") -> upload(call, parts[1], parts.drop(2).joinToString("/"))
            parts.size >= 3 && call.method == "GET" -> download(call, parts[1], parts.drop(2).joinToString("/"))
            else -> error(404, "not_found", "Route ${call.method} ${call.url.encodedPath} not found")
        }
    }

    private fun mayWrite(user: User?, path: String) = user != null && path.substringBefore('/') == user.id

    private fun mayRead(call: Call, bucket: String, path: String) =
        call.user != null && (mayWrite(call.user, path) || call.admin || bucket == "rd-media")

    private fun upload(call: Call, bucket: String, path: String): MockResponse {
        if (bucket !in project.buckets) return error(404, "Bucket not found", "Bucket not found")
        if (!mayWrite(call.user, path)) return error(403, "Unauthorized", "new row violates row-level security policy")
        val key = "$bucket/$path"
        val exists = key in project.objects
        val replace = call.method == "PUT" || call.exchange.header("x-upsert") == "true"
        if (exists && !replace) return error(409, "Duplicate", "The resource already exists")
        if (!exists && call.method == "PUT") return error(404, "not_found", "Object not found")
        // This stub stores a body of any size and any content type; Supabase rejects an upload
        // that exceeds a bucket's file_size_limit or falls outside its allowed_mime_types, when
        // the bucket sets them.
        val type = call.exchange.header("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
        project.objects[key] = StoredObject(call.exchange.body, type, call.user?.id, Project.now())
        return jsonReply(200, JsonObject().apply {
            addProperty("Key", key)
            // The Id here is a name-based UUID of the key, so the same path always gets the same
            // Id, even after a delete and a new upload. Supabase gives each new object a fresh
            // random id.
            addProperty("Id", UUID.nameUUIDFromBytes(key.toByteArray()).toString())
        })
    }

    private fun download(call: Call, bucket: String, path: String): MockResponse {
        val stored = project.objects["$bucket/$path"]?.takeIf { mayRead(call, bucket, path) }
            ?: return error(404, "not_found", "Object not found")
        return bytesReply(200, stored.bytes, stored.contentType)
    }

    /** Deletes the named objects the caller may write; answers with those it deleted. */
    private fun delete(call: Call, bucket: String): MockResponse {
        if (bucket !in project.buckets) return error(404, "Bucket not found", "Bucket not found")
        val prefixes = call.jsonObject()?.getAsJsonArray("prefixes")
            ?: return error(400, "Invalid Input", "body must have required property 'prefixes'")
        val deleted = JsonArray()
        prefixes.map { it.asString }.distinct().forEach { path ->
            val stored = project.objects["$bucket/$path"]
            if (stored != null && mayWrite(call.user, path)) {
                project.objects.remove("$bucket/$path")
                deleted.add(JsonObject().apply {
                    addProperty("name", path)
                    addProperty("bucket_id", bucket)
                    addProperty("owner", stored.owner)
                    addProperty("created_at", stored.createdAt)
                })
            }
        }
        return jsonReply(200, deleted)
    }

    private fun sign(call: Call, bucket: String, path: String): MockResponse {
        val seconds = call.jsonObject()?.get("expiresIn")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong
            ?: return error(400, "Invalid Input", "body must have required property 'expiresIn'")
        if (seconds < 1) return error(400, "Invalid Input", "body/expiresIn must be >= 1")
        if (project.objects["$bucket/$path"] == null || !mayRead(call, bucket, path)) return error(404, "not_found", "Object not found")
        // The token is a random string looked up in signedUrls, unlike Supabase, which issues a
        // signed JWT. A URL therefore works only while this Project holds its entry.
        val token = Project.randomToken()
        project.signedUrls[token] = SignedUrl(bucket, path, System.currentTimeMillis() + seconds * 1000)
        return jsonReply(200, JsonObject().apply { addProperty("signedURL", "/object/sign/$bucket/$path?token=$token") })
    }

    private fun signedDownload(call: Call, bucket: String, path: String): MockResponse {
        val token = call.url.queryParameter("token")
            ?: return error(400, "Invalid Input", "querystring must have required property 'token'")
        val signed = project.signedUrls[token]
        if (signed == null || signed.bucket != bucket || signed.path != path) return error(400, "InvalidSignature", "The signature is invalid")
        if (signed.expiresAt <= System.currentTimeMillis()) return error(400, "InvalidJWT", "\"exp\" claim timestamp check failed")
        val stored = project.objects["$bucket/$path"] ?: return error(404, "not_found", "Object not found")
        return bytesReply(200, stored.bytes, stored.contentType)
    }

    private fun error(status: Int, error: String, message: String): MockResponse = jsonReply(status, JsonObject().apply {
        addProperty("statusCode", status.toString())
        addProperty("error", error)
        addProperty("message", message)
    })
}
