package si.fenvania.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Turns a picked or edited photo (up to 25 MiB) into the JPEG the app keeps and uploads: at most
 * 2560 px on the longer side, upright, without the source's metadata, and within the 4 MiB upload
 * limit where the quality steps allow it.
 */
object PhotoCodec {
    private const val MAX_SIDE = 2560
    private const val MAX_BYTES = 4 * 1024 * 1024

    /**
     * Bytes that BitmapFactory cannot read are returned unchanged, so each caller reports them in its
     * own words when it decodes the result.
     */
    fun compress(bytes: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return bytes
        // Decoding at a power-of-two fraction keeps a 50-megapixel photo from filling the heap; the
        // exact size comes from the scaling below.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return bytes
        // The new JPEG carries no EXIF, so the orientation tag is applied to the pixels.
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val scale = min(1.0, MAX_SIDE.toDouble() / max(decoded.width, decoded.height)).toFloat()
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees) }
        // createBitmap hands back the source itself when the matrix changes nothing.
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        try {
            var quality = 90
            var output: ByteArrayOutputStream
            // Lowers the quality in steps of 10 down to 40 until the JPEG fits into 4 MiB.
            do {
                output = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
                quality -= 10
            } while (output.size() > MAX_BYTES && quality >= 40)
            return output.toByteArray()
        } finally {
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }
}

fun thumbnail1222(bytes: ByteArray): ByteArray {
    // Undecodable bytes throw IllegalStateException instead of returning empty data.
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: error("Neveljavna slika")
    // Fits the longer side into 400 px and never upscales, so 1600×1200 becomes 400×300 and
    // 300×200 stays as is.
    val scale = min(1.0, 400.0 / max(src.width, src.height))
    val scaled = Bitmap.createScaledBitmap(
        src,
        (src.width * scale).toInt().coerceAtLeast(1),
        (src.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    return try {
        ByteArrayOutputStream().let { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 72, out)
            out.toByteArray()
        }
    } finally {
        // createScaledBitmap may hand back the source itself
        if (scaled !== src) scaled.recycle()
        src.recycle()
    }
}
