package si.fenvania.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapSearch1225Test {
    @Test
    fun everyQueryWordMatchesIgnoringCaseAndDiacritics() {
        assertTrue(smartMatch1225("Črna Sava", "sava crn"))
        assertTrue(smartMatch1225("Šoštanjsko jezero", "ŠOŠT"))
        assertTrue(smartMatch1225("Đurđevac", "durd"))
        assertTrue(smartMatch1225("Blejsko jezero", "  "))
        assertFalse(smartMatch1225("Črna Sava", "sava drava"))
    }

    @Test
    fun distanceIsGreatCircleKilometres() {
        // Ljubljana to Maribor is about 103 km in a straight line.
        assertEquals(103.0, distanceKm1225(46.0569 to 14.5058, 46.5547 to 15.6459), 2.0)
        // One degree of latitude is about 111.2 km on a 6371 km sphere.
        assertEquals(111.19, distanceKm1225(45.0 to 14.0, 46.0 to 14.0), 0.01)
        assertEquals(0.0, distanceKm1225(46.0 to 14.0, 46.0 to 14.0), 0.0)
    }
}
