package si.fenvania.app

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The photo at uri as the "image" part of a catch request: read up to 25 MiB and, with compress,
 * re-encoded by PhotoCodec.
 */
fun imagePart(context: Context, uri: Uri, compress: Boolean): MultipartBody.Part {
    val bytes = context.contentResolver.openInputStream(uri)?.use { readLimited(it, 26_214_400) }
        ?: error("Fotografija ni dosegljiva.")
    val jpeg = if (compress) PhotoCodec.compress(bytes) else bytes
    return MultipartBody.Part.createFormData("image", "fish.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
}
