/*
 * Streams a ZIP from a content URI into a request body in buffered chunks, failing once it passes
 * 100 MB.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

import java.io.IOException

import kotlin.jvm.Throws

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

class ZipRequestBody(private val context: Context, private val uri: Uri) : RequestBody() {
    override fun contentType() = "application/zip".toMediaType()
    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // Throws when the resolver returns no stream; use closes the input even if copying fails.
        checkNotNull(context.contentResolver.openInputStream(uri)) { "ZIP datoteke ni mogoče odpreti" }.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var sizeBytes = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // A chunk that takes the total past 104,857,600 bytes fails before it is written.
                sizeBytes += count
                // Stream is capped at 100 MB while copying
                require(sizeBytes <= (100L shl 20)) { "Na telefonu največ 100 MB na ZIP" }
                sink.write(buffer, 0, count)
            }
        }
    }
}
