package si.fenvania.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NightFishingRule13Test {
    @Test
    fun readsTheRuleAndItsNote() {
        assertEquals(
            NightFishingRule13(true, "Samo s posebno dovolilnico."),
            parseNightFishing13(JSONObject("""{"night_fishing":{"allowed":true,"note":"Samo s posebno dovolilnico."}}""")),
        )
        assertEquals(NightFishingRule13(false), parseNightFishing13(JSONObject("""{"night_fishing":{"allowed":false,"note":null}}""")))
    }

    @Test
    fun unknownRulesGiveNull() {
        assertNull(parseNightFishing13(JSONObject("""{"name":"Sava"}""")))
        assertNull(parseNightFishing13(JSONObject("""{"night_fishing":"allowed"}""")))
        assertNull(parseNightFishing13(JSONObject("""{"night_fishing":{"allowed":"true"}}""")))
        assertNull(parseNightFishing13(JSONObject("""{"night_fishing":{}}""")))
    }
}
