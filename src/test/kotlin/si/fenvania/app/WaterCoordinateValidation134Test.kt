/*
 * Checks validateWaterCoordinates134 and geoJsonPoint134. A valid point keeps its latitude and
 * longitude pair, and swapped axes stay numerically valid but are flagged. Each kind of bad input
 * yields its own named issue.
 */
package si.fenvania.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterCoordinateValidation134Test {
    @Test
    fun catalogPointInSloveniaIsValidAndSwappedAxesAreFlagged() {
        val ok = validateWaterCoordinates134(46.05, 14.5, area = CatalogExpectedArea134)
        assertTrue(ok.valid)
        assertEquals(emptyList<String>(), ok.issues)
        assertEquals(46.05 to 14.5, ok.point)

        // Latitude 14.5 and longitude 46.05 are both in range, so valid stays true and only the
        // issue list reveals the swap.
        val swapped = validateWaterCoordinates134(14.5, 46.05, area = CatalogExpectedArea134)
        assertTrue(swapped.valid)
        assertEquals(listOf("outside_expected_area", "possible_axis_swap"), swapped.issues)
    }

    @Test
    fun invalidInputsAreRejected() {
        assertEquals(listOf("unsupported_crs"), validateWaterCoordinates134(46.0, 14.0, "EPSG:3794").issues)
        assertEquals(listOf("invalid_numbers"), validateWaterCoordinates134(Double.NaN, 14.0).issues)
        assertEquals(listOf("outside_geographic_range"), validateWaterCoordinates134(91.0, 14.0).issues)
        assertEquals(listOf("invalid_expected_area"), validateWaterCoordinates134(46.0, 14.0, area = ExpectedArea134(47.0, 45.0, 13.0, 17.0)).issues)
        assertFalse(geoJsonPoint134(listOf(14.5)).valid)
    }

    @Test
    fun geoJsonPositionPutsLongitudeFirst() {
        // GeoJSON positions are longitude, latitude and an optional altitude, so the pair comes
        // out reversed and the third value is dropped.
        assertEquals(46.05 to 14.5, geoJsonPoint134(listOf(14.5, 46.05, 300.0)).point)
    }
}
