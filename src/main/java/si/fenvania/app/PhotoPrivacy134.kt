/*
 * Walks the JPEG marker segments after checking the start-of-image bytes, copying each kept
 * segment whole into a buffer. Any truncated or malformed header fails with the same error.
 */
package si.fenvania.app

import java.io.ByteArrayOutputStream

// Copies a JPEG without its APP1 (EXIF/XMP), APP13 (IPTC) and comment segments; everything from SOS/EOI on is kept as is.
internal fun privateShareJpeg134(bytes: ByteArray): ByteArray {
    require(bytes.size >= 4 && bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xff == 0xd8) { "Neveljavna fotografija." }
    val output = ByteArrayOutputStream(); output.write(bytes, 0, 2); var offset = 2
    while (offset < bytes.size) {
        require(bytes[offset].toInt() and 0xff == 0xff && offset + 1 < bytes.size) { "Neveljavna fotografija." }
        // Extra 0xff fill bytes before the code are skipped, but they are still copied, because
        // writes start at offset.
        var marker = offset + 1; while (marker < bytes.size && bytes[marker].toInt() and 0xff == 0xff) marker += 1
        require(marker < bytes.size) { "Neveljavna fotografija." }
        val code = bytes[marker].toInt() and 0xff
        if (code == 0xd9 || code == 0xda) { output.write(bytes, offset, bytes.size - offset); return output.toByteArray() }
        require(marker + 2 < bytes.size) { "Neveljavna fotografija." }
        val length = ((bytes[marker + 1].toInt() and 0xff) shl 8) or (bytes[marker + 2].toInt() and 0xff)
        // The big-endian length counts its own two bytes but not the marker, so a length of 16
        // with the code at index 3 puts the next segment at 20.
        val next = marker + 1 + length
        require(length >= 2 && next <= bytes.size) { "Neveljavna fotografija." }
        if (code != 0xe1 && code != 0xed && code != 0xfe) output.write(bytes, offset, next - offset)
        offset = next
    }
    // Reached only when the data ends on a segment boundary without SOS or EOI.
    error("Neveljavna fotografija.")
}
