package si.fenvania.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The picked photo as the multipart "image" part of a request, read with the same 25 MiB cap as
 * the other uploads; with compress it is first recompressed through PhotoCodec.
 */
suspend fun imagePart(context: Context, uri: Uri, compress: Boolean): MultipartBody.Part = withContext(Dispatchers.IO) {
    val raw = context.contentResolver.openInputStream(uri)?.use { readLimited(it, 25 * 1024 * 1024) } ?: error("Slike ni mogoče odpreti")
    val bytes = if (compress) PhotoCodec.compress(raw) else raw
    MultipartBody.Part.createFormData("image", "fish.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
}
