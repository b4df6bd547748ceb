package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

internal fun encodeImage(context: Context, uri: Uri): String {
  // The stream is only kept open while the raw bytes are read.
  val bytes = checkNotNull(value = context.contentResolver.openInputStream(uri)?.use { stream ->
      stream.readLimited(20 * 1024 * 1024)
  }) {
      "Slike ni mogoče odpreti"
  }
   val stored = PhotoCodec.compress(bytes)
   // The PhotoCodec.compress result is decoded, not the raw bytes. A null decode fails with
   // "Neveljavna slika".
   val original = checkNotNull(value = BitmapFactory.decodeByteArray(stored, 0, stored.size))
   { "Neveljavna slika" }
   // Downscale so that the longer side is at most 1024 px; never upscale.
   val scale = min(1.0, 1024.toDouble() / max(original.width, original.height))
      val bitmap = Bitmap.createScaledBitmap(
          original,
          (original.width * scale).toInt().coerceAtLeast(1),
          (original.height * scale).toInt().coerceAtLeast(1),
          true
      )
      var output: ByteArrayOutputStream
      var quality = 80
      // Lower the JPEG quality step by step until the result fits into 200 KB.
      do {
          output = ByteArrayOutputStream()
          bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
          quality -= 10
      } while (output.size() > 200 * 1024 && quality >= 30)
      // createScaledBitmap can return the source itself, so the same bitmap is not recycled twice.
      if (bitmap !== original) {
          bitmap.recycle()
      }
      original.recycle()
      // Reached when even quality 30 exceeds 200 KB.
      require(output.size() <= 200 * 1024) {
          "Izberi manj podrobno sliko (največ 200 KB po stiskanju)."
      }
      // NO_WRAP keeps the Base64 text on one line.
      return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}
