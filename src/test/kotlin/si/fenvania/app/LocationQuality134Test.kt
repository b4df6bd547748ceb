/*
 * Pins the edges of locationQuality134's grading: an age of 120_000 and accuracy 100.0 still count
 * as ready, just past either gives stale or approximate, NaN accuracy approximate, and bad
 * coordinates invalid.
 */
package si.fenvania.app

import org.junit.Assert.assertEquals
import org.junit.Test

class LocationQuality134Test {
    @Test
    fun fixesAreGradedByCoordinatesAgeAndAccuracy() {
        assertEquals("ready", locationQuality134(46.05, 14.5, 100.0, 120_000))
        assertEquals("approximate", locationQuality134(46.05, 14.5, 100.5, 0))
        assertEquals("approximate", locationQuality134(46.05, 14.5, Double.NaN, 0))
        assertEquals("stale", locationQuality134(46.05, 14.5, 5.0, 120_001))
        assertEquals("invalid", locationQuality134(Double.NaN, 14.5, 5.0, 0))
        assertEquals("invalid", locationQuality134(46.05, 181.0, 5.0, 0))
    }
}
