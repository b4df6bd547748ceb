/*
 * Streams a JPEG byte array as an OkHttp request body in 16 KiB chunks, calling progress with
 * bytes written and the total. Because contentLength returns the exact array size, the request has
 * a known length.
 */
package si.fenvania.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class SupabaseApiUploadMediaPhoto134Body1(
    private val bytes: ByteArray,
    private val progress: (Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType() = "image/jpeg".toMediaType()

    override fun contentLength() = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val chunk = 16 * 1024
        var written = 0
        // Since last starts at 0, the first chunk always reports.
        var last = 0L
        while (written < bytes.size) {
            // For example, 40000 bytes are written as chunks ending at 16384, 32768 and 40000.
            val end = minOf(written + chunk, bytes.size)
            sink.write(bytes, written, end - written)
            written = end
            val now = System.currentTimeMillis()
            // Report progress at most every 200 ms, and always after the last chunk.
            if (now - last > 200L || written == bytes.size) {
                progress(written.toLong(), bytes.size.toLong())
                last = now
            }
        }
    }
}
