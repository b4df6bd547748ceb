/*
 * Adds a photo to a water catalog entry by reading the picked image off the main thread,
 * compressing it, uploading the bytes and then registering the stored path with its caption. It
 * then reports whether the photo was published or is waiting for review, clears the form and
 * reloads the screen. The steps run strictly in order, and if any step throws, the form state is
 * left unchanged.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubmitPhotoAction(private val service: SupabaseApi,
 private val auth: String?,
 private val catalogUrl: String,
 private val context: Context, private val photo: MutableState<Uri?>,
 private val caption: MutableState<String>, private val status: MutableState<String>,
 private val permission: MutableState<Boolean>,
 private val data: MutableState<JsonObject?>, private val own: MutableState<List<CatchItem>>) : suspend () -> Unit {
    /**
     * photo.value must be non-null here; reading is capped at 25 * 1024 * 1024 = 26,214,400 bytes,
     * and a stream that cannot be opened raises an error.
     */
    override suspend operator fun invoke() { val bytes = withContext(Dispatchers.IO) { val uri = photo.value!!; context.contentResolver.openInputStream(uri)?.use { readLimited(it, 25 * 1024 * 1024) } ?: error("Slike ni mogoče odpreti") }
        // auth must be non-null for the upload; compression also runs on the IO dispatcher.
        val path = service.uploadMedia(requireNotNull(auth), withContext(Dispatchers.IO) { PhotoCodec.compress(bytes) })
        val response = service.v12(auth, "add_water_photo", mapOf("catalog_url" to catalogUrl, "photo_path" to path, "caption" to caption.value)).asJsonObject
        // Only the exact status "approved" counts as published; any other value is reported as
        // pending review.
        status.value = if (str(response, "status") == "approved") "Fotografija je objavljena." else "Fotografija čaka na pregled administratorja."
        photo.value = null; caption.value = ""; permission.value = false
        sharedWaterScreenRefresh(service, auth, catalogUrl, data, own) }
}
