// Stands for the edge function issue-report-submit {description, path, token}: with the caller's upload token
// of issue-report-upload, once its photo is stored, it files the rd_issue_reports row (the photo as
// screenshot_path), spends the token and answers with the row.
package si.fenvania.stubs.supabase.rpc2

import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object IssueReportSubmit : Action {
    override fun run(call: Call) = edge(call) { user ->
        val body = call.jsonObject() ?: JsonObject()
        val description = body.text("description")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("description is required")
        val uploads = call.project.rows(reportUploads)
        val upload = uploads.firstOrNull {
            it.text("token") == body.text("token") && it.text("path") == body.text("path") && it.text("owner_id") == user.id
        } ?: throw Raised(403, "403", "unknown upload token")
        if (upload.get("uploaded")?.asBoolean != true) invalid("the photo was not uploaded")
        uploads.removeIf { it === upload }
        JsonObject().apply {
            addProperty("id", call.project.nextId("rd_issue_reports"))
            addProperty("owner_id", user.id)
            addProperty("description", description)
            addProperty("screenshot_path", upload.text("path"))
            addProperty("created_at", Project.now())
        }.also { call.project.rows("rd_issue_reports") += it }
    }
}
