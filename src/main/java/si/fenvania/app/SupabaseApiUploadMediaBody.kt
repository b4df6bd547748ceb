/*
 * Uploads up to 4 MiB of JPEG bytes to rd-media under a random name in the caller's identity
 * folder, and returns that storage path.
 */
package si.fenvania.app

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SupabaseApi.uploadMediaBody(bytes: ByteArray, auth: String): String {
    require(bytes.size <= 4 * 1024 * 1024) { "Največja slika je 4 MiB" }
    val path = "${identity(auth)}/${UUID.randomUUID()}.jpg"
    call("/storage/v1/object/rd-media/$path", "POST", auth, bytes.toRequestBody("image/jpeg".toMediaType()))
    return path
}
