/*
 * Defines a satellite tile source with zoom levels 0 to 14 and 256-pixel JPEG tiles.
 */
@file:JvmName("WaterTouchOverlayKt")

package si.fenvania.app

import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/** Sentinel-2 cloudless satellite tiles from EOX, addressed as zoom/y/x. */
val SatelliteTiles = object : XYTileSource(
    "EOX-Sentinel2-2016",
    0,
    14,
    256,
    ".jpg",
    arrayOf("https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/"),
) {
    // Unpacks the packed tile index into zoom, x and y for the path.
    override fun getTileURLString(index: Long): String =
        "$baseUrl${MapTileIndex.getZoom(index)}/${MapTileIndex.getY(index)}/${MapTileIndex.getX(index)}.jpg"
}
