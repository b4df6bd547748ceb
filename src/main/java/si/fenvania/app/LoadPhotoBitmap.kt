/*
 * Loads the photo at a content Uri on the IO dispatcher, passing its bytes through readLimited
 * with a 25 MiB argument and then PhotoCodec.compress before decoding them into a Bitmap.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPhotoBitmap(context: Context, source: Uri): Bitmap = withContext(Dispatchers.IO) {
    val photo = context.contentResolver.openInputStream(source)?.use { stream ->
        PhotoCodec.compress(readLimited(stream, 25 * 1024 * 1024))
    } ?: error("Fotografija ni dosegljiva.")
    // A null from decodeByteArray means the bytes could not be decoded.
    BitmapFactory.decodeByteArray(photo, 0, photo.size) ?: error("Fotografije ni mogoče pripraviti.")
}
