// Stands for the map tile servers osmdroid and the app ask: OpenStreetMap (MAPNIK, tile.openstreetmap.org/z/x/y.png),
// USGS imagery (USGS_SAT, basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/z/y/x) and EOX
// Sentinel-2 (SatelliteTiles, tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/z/y/x.jpg). Each answers with
// a 256×256 PNG of one plain colour worked out from z/x/y (light for the street map, dark green for imagery), no text.
package si.fenvania.stubs.web

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler
import si.fenvania.stubs.bytesReply

object Tiles : Handler {
    private const val SIZE = 256

    override fun handle(exchange: Exchange): MockResponse {
        val path = exchange.url.encodedPath
        val street = exchange.url.host == "tile.openstreetmap.org"
        val numbers = when (exchange.url.host) {
            "tile.openstreetmap.org" -> Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(path)?.destructured?.let { (z, x, y) -> Triple(z, x, y) }
            "basemap.nationalmap.gov" -> Regex("/arcgis/rest/services/USGSImageryTopo/MapServer/tile/(\\d+)/(\\d+)/(\\d+)").matchEntire(path)?.destructured?.let { (z, y, x) -> Triple(z, x, y) }
            "tiles.maps.eox.at" -> Regex("/wmts/1\\.0\\.0/s2cloudless_3857/default/g/(\\d+)/(\\d+)/(\\d+)\\.jpg").matchEntire(path)?.destructured?.let { (z, y, x) -> Triple(z, x, y) }
            else -> null
        }
        val (z, x, y) = numbers?.let { (z, x, y) -> Triple(z.toInt(), x.toLong(), y.toLong()) }
            ?: return MockResponse().setResponseCode(404)
        if (z !in 0..22 || x !in 0 until (1L shl z) || y !in 0 until (1L shl z)) return MockResponse().setResponseCode(404)
        val shade = mix(z, x.toInt(), y.toInt()) % 24
        val rgb = if (street) intArrayOf(226 + shade, 222 + shade, 212 + shade) else intArrayOf(40 + shade, 70 + shade + z, 38 + shade)
        // For the EOX path ending in .jpg, this stub still sends PNG bytes typed image/png,
        // whereas the real Sentinel-2 tile service answers such requests with JPEG imagery.
        return bytesReply(200, png(rgb), "image/png")
    }

    /** A SIZE×SIZE 8-bit RGB PNG filled with [rgb]. */
    private fun png(rgb: IntArray): ByteArray {
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            val row = ByteArray(1 + SIZE * 3) // filter byte 0, then the pixels
            for (i in 0 until SIZE) for (c in 0..2) row[1 + i * 3 + c] = rgb[c].toByte()
            repeat(SIZE) { out.write(row) }
        }
        val bytes = ByteArrayOutputStream()
        val data = DataOutputStream(bytes)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(SIZE); writeInt(SIZE); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk(data, "IHDR", header.toByteArray())
        chunk(data, "IDAT", pixels.toByteArray())
        chunk(data, "IEND", ByteArray(0))
        return bytes.toByteArray()
    }

    private fun chunk(out: DataOutputStream, type: String, body: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(body) }
        out.writeInt(body.size)
        out.write(type.toByteArray())
        out.write(body)
        out.writeInt(crc.value.toInt())
    }
}
