/*
 * Wraps a ZIP file URI as a multipart form part named file, sent as fish.zip.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import okhttp3.MultipartBody

internal suspend fun zipFormPart(context: Context, uri: Uri): MultipartBody.Part {
    val body = ZipRequestBody(context, uri)
    return MultipartBody.Part.createFormData("file", "fish.zip", body)
}
