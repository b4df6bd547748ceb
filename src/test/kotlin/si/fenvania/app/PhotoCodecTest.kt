package si.fenvania.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCodecTest {
    private fun jpeg(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(30, 120, 60))
        return ByteArrayOutputStream().also { bitmap.compress(format, 95, it) }.toByteArray()
    }

    private fun size(bytes: ByteArray): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return options.outWidth to options.outHeight
    }

    private fun isJpeg(bytes: ByteArray) = bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte()

    @Test
    fun largePhotosShrinkToTheLongerSideLimitAndSmallOnesKeepTheirSize() {
        val large = PhotoCodec.compress(jpeg(6000, 3000))
        assertEquals(2560 to 1280, size(large))
        assertTrue(isJpeg(large) && large.size <= 4 * 1024 * 1024)

        val png = PhotoCodec.compress(jpeg(800, 600, Bitmap.CompressFormat.PNG))
        assertEquals(800 to 600, size(png))
        assertTrue(isJpeg(png))
    }

    @Test
    fun unreadableBytesAreReturnedUnchanged() {
        val bytes = "ni slika".toByteArray()
        assertArrayEquals(bytes, PhotoCodec.compress(bytes))
    }

    @Test
    fun theOrientationTagIsAppliedToThePixels() {
        val file = File.createTempFile("photo", ".jpg")
        try {
            file.writeBytes(jpeg(400, 200))
            ExifInterface(file.path).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
                saveAttributes()
            }
            assertEquals(200 to 400, size(PhotoCodec.compress(Files.readAllBytes(file.toPath()))))
        } finally {
            file.delete()
        }
    }
}
