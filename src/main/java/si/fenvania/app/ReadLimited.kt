package si.fenvania.app

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads the stream to its end. A stream longer than max bytes throws IllegalStateException instead
 * of being cut short.
 */
fun readLimited(stream: InputStream, max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = stream.read(buffer)
        if (count < 0) return out.toByteArray()
        check(out.size() + count <= max) { "Datoteka je prevelika." }
        out.write(buffer, 0, count)
    }
}

// The extension form used by other callers; JvmName keeps it apart from the function above.
@JvmName("readLimitedFrom")
fun InputStream.readLimited(max: Int): ByteArray = readLimited(this, max)
