/*
 * Drives mapHomeFilterWaters with a two-water catalog, a lake typed "stoječa" and a river typed
 * "tekoča", and reads back the waters state it writes. Each call replaces that state, so every
 * assertion checks only the call just before it. RuntimeSettings stay at their defaults unless a
 * test sets show_flowing_waters or coordinate_set.
 */
package si.fenvania.app

import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

// Which catalog waters the map shows: flowing ones only when enabled or matched by the regime
// filter, each moved to the chosen coordinate set.
class MapHomeFilterWatersTest {
    private val lake = MapWater("a", "Jezero", 46.0, 14.0, reviewedCoordinate = ReviewedCoordinate13(46.5, 14.5, "survey", Instant.parse("2026-01-01T00:00:00Z"), null))
    /**
     * Its "salmonidi" category lets the "salmonidi" regime admit this flowing water, while
     * "ciprinidi" does not.
     */
    private val river = MapWater("b", "Reka", 45.9, 15.0, fishingCategories = listOf("salmonidi"), categoryBasis = "permit_titles_and_permit_targets")
    private val catalog = mutableStateOf(listOf(lake to "stoječa", river to "tekoča"))
    private val waters = mutableStateOf(emptyList<MapWater>())

    @Test
    fun flowingWatersNeedTheSettingOrAMatchingRegime() {
        mapHomeFilterWaters(catalog, RuntimeSettings(), mutableStateOf(""), waters)
        assertEquals(listOf("a"), waters.value.map { it.id })
        mapHomeFilterWaters(catalog, RuntimeSettings(), mutableStateOf("ciprinidi"), waters)
        assertEquals(listOf("a"), waters.value.map { it.id })
        mapHomeFilterWaters(catalog, RuntimeSettings(), mutableStateOf("salmonidi"), waters)
        assertEquals(listOf("a", "b"), waters.value.map { it.id })
        mapHomeFilterWaters(catalog, RuntimeSettings(show_flowing_waters = true), mutableStateOf(""), waters)
        assertEquals(listOf("a", "b"), waters.value.map { it.id })
    }

    @Test
    fun reviewedCoordinatesReplaceTheExistingOnesOnlyInTheirSet() {
        // Default settings hide the flowing river, so single() finds the lake alone.
        mapHomeFilterWaters(catalog, RuntimeSettings(coordinate_set = "existing"), mutableStateOf(""), waters)
        assertEquals(46.0 to 14.0, waters.value.single().let { it.lat to it.lon })
        mapHomeFilterWaters(catalog, RuntimeSettings(coordinate_set = "reviewed"), mutableStateOf(""), waters)
        // In the reviewed set, the lake's 46.0, 14.0 gives way to its reviewed 46.5, 14.5.
        assertEquals(46.5 to 14.5, waters.value.single().let { it.lat to it.lon })
    }
}
