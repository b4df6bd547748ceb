// Stands for the edge function issue-report-upload: gives the caller a one-time upload of a problem report's
// photo to rd-reports/<caller>/<uuid>.jpg, as {path, signedUrl, token}, valid for two hours; and for Storage's
// signed upload (PUT /storage/v1/object/upload/sign/<bucket>/<path>?token=…) that stores the photo once.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.jsonReply
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.StoredObject
import si.fenvania.stubs.supabase.text

/** The upload tokens handed out, kept with the project's data so that a reset forgets them. */
internal const val reportUploads = "report_uploads"

object IssueReportUpload : Action {
    override fun run(call: Call) = edge(call) { user ->
        val path = "${user.id}/${UUID.randomUUID()}.jpg"
        val token = Project.randomToken()
        call.project.rows(reportUploads) += JsonObject().apply {
            addProperty("token", token)
            addProperty("bucket", "rd-reports")
            addProperty("path", path)
            addProperty("owner_id", user.id)
            addProperty("expires_at", System.currentTimeMillis() + 2 * 3600 * 1000)
            addProperty("uploaded", false)
        }
        JsonObject().apply {
            addProperty("path", path)
            addProperty("signedUrl", "/storage/v1/object/upload/sign/rd-reports/$path?token=$token")
            addProperty("token", token)
        }
    }
}

/** PUT to a signed upload URL: the token names the bucket and path; an object already there is a 409. */
internal fun signedUpload(call: Call, bucket: String, path: String): MockResponse {
    fun error(status: Int, error: String, message: String) = jsonReply(status, JsonObject().apply {
        addProperty("statusCode", status.toString())
        addProperty("error", error)
        addProperty("message", message)
    })
    val upload = call.project.rows(reportUploads).firstOrNull {
        it.text("token") == call.url.queryParameter("token") && it.text("bucket") == bucket && it.text("path") == path
    } ?: return error(400, "InvalidSignature", "The signature is invalid")
    if (upload.long("expires_at")!! <= System.currentTimeMillis()) return error(400, "InvalidJWT", "\"exp\" claim timestamp check failed")
    if ("$bucket/$path" in call.project.objects) return error(409, "Duplicate", "The resource already exists")
    val type = call.exchange.header("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
    call.project.objects["$bucket/$path"] = StoredObject(call.exchange.body, type, upload.text("owner_id"), Project.now())
    upload.addProperty("uploaded", true)
    return jsonReply(200, JsonObject().apply { addProperty("Key", "$bucket/$path") })
}
