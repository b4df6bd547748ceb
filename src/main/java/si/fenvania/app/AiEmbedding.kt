/*
 * Turns a photo given by URI into a unit-length feature vector using an on-device TensorFlow Lite
 * model. It first waits for the Play services runtime to initialise. Then, on the IO dispatcher,
 * it reads and recompresses the image, scales it to 224×224 and packs it as RGB floats. Finally it
 * runs the bundled model and L2-normalises the 1024 outputs, and any failure reaches the caller as
 * an exception.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.android.gms.tflite.java.TfLite
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.tensorflow.lite.InterpreterApi

object AiEmbedding {
    const val MODEL = "mobilenet-v3-small-v1"

    suspend fun features(context: Context, uri: Uri): List<Double> {
        // Suspends until initialisation finishes, since the interpreter below asks for the system
        // runtime only; a failure is rethrown with a user-facing message.
        suspendCancellableCoroutine<Unit> { continuation ->
            TfLite.initialize(context.applicationContext)
                .addOnSuccessListener {
                    // The isActive check avoids resuming a continuation that was already
                    // cancelled.
                    if (continuation.isActive) continuation.resume(Unit)
                }
                .addOnFailureListener {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException(
                                "AI trenutno ni dosegljiv. Preveri Google Play services ali izberi primerek ročno.",
                                it,
                            ),
                        )
                    }
                }
        }
        return withContext(Dispatchers.IO) {
            val original = context.contentResolver.openInputStream(uri)
                ?.use { readLimited(it, 26214400) }
                ?: throw IllegalStateException("Slike ni mogoče odpreti")
            val compressed = PhotoCodec.compress(original)
            val source = BitmapFactory.decodeByteArray(compressed, 0, compressed.size)
                ?: throw IllegalStateException("Neveljavna fotografija")
            val bitmap = Bitmap.createScaledBitmap(source, 224, 224, true)
            try {
                // 224 × 224 pixels × 3 channels × 4 bytes per float gives 602112 bytes, in native
                // order.
                val bytes = ByteBuffer.allocateDirect(224 * 224 * 3 * 4)
                    .order(ByteOrder.nativeOrder())
                for (y in 0 until 224) for (x in 0 until 224) {
                    val pixel = bitmap.getPixel(x, y)
                    // Red, green and blue are taken from the ARGB int and alpha is dropped; for
                    // 0xFF804020 red becomes 128/255 ≈ 0.502.
                    bytes.putFloat(((pixel ushr 16) and 255) / 255f)
                    bytes.putFloat(((pixel ushr 8) and 255) / 255f)
                    bytes.putFloat((pixel and 255) / 255f)
                }
                // Resets the position to 0 so the interpreter reads the input from its start, not
                // from where the puts stopped.
                bytes.rewind()
                val model = context.assets.open("ai/mobilenet_v3_small.tflite")
                    .use { readLimited(it, 6291456) }
                val modelBytes = ByteBuffer.allocateDirect(model.size).order(ByteOrder.nativeOrder())
                modelBytes.put(model)
                modelBytes.rewind()
                InterpreterApi.create(
                    modelBytes,
                    InterpreterApi.Options()
                        .setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY)
                        .setNumThreads(2),
                ).use { interpreter ->
                    val output = arrayOf(FloatArray(1024))
                    interpreter.run(bytes, output)
                    // L2-normalise the embedding vector
                    val norm = output[0].sumOf { it.toDouble() * it }.let(Math::sqrt)
                    require(norm > 1e-8)
                    output[0].map { it / norm }.also { values ->
                        require(values.all { it.isFinite() })
                    }
                }
            } finally {
                // createScaledBitmap can return source itself when no resize is needed, so the
                // scaled bitmap is recycled only if it is a separate object.
                if (bitmap !== source) bitmap.recycle()
                source.recycle()
            }
        }
    }

}
