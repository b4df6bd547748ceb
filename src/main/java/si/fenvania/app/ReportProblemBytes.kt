/*
 * Loads an image from a content URI up to a byte cap, then compresses it and passes it through
 * thumbnail1222; failing to open or read it throws.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

internal suspend fun photoBytes(context: Context, uri: Uri): ByteArray {
    val input = context.contentResolver.openInputStream(uri)
        ?: error("Slika ni dosegljiva")
    // Read at most 25 MiB of the original image
    val raw = input.use { readLimited(it, 26214400) }
        ?: error("Slika ni dosegljiva")
    return thumbnail1222(PhotoCodec.compress(raw))
}
