/*
 * Files an issue report: an optional JPEG screenshot is uploaded to storage first, and then a row
 * pointing at its path is inserted. If a later step throws, the uploaded object is deleted on a
 * best-effort basis and the original error is rethrown.
 */
package si.fenvania.app

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SupabaseApi.report1222(photo:ByteArray?,auth:String,description:String) = withContext(Dispatchers.IO) {
    var path:String?=null
    try {
        // Photos over 1048576 bytes fail before path is set, so no cleanup runs. The object key is
        // the caller's identity plus a random UUID.
        if(photo!=null){require(photo.size<=1048576);path="${identity(auth)}/${UUID.randomUUID()}.jpg";call("/storage/v1/object/rd-reports/$path","POST",auth,photo.toRequestBody("image/jpeg".toMediaType()))}
        // screenshot_path is null when no photo was sent.
        call("/rest/v1/rd_issue_reports","POST",auth,json(mapOf("description" to description,"app_version" to "1.3.5 Android","screenshot_path" to path)))
    } catch(error:Exception){if(path!=null) runCatching{call("/storage/v1/object/rd-reports","DELETE",auth,json(mapOf("prefixes" to listOf(path))))};throw error}
}
