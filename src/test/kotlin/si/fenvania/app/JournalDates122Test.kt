package si.fenvania.app

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JournalDates122Test {
    @Test
    fun catchTimeIsReadInFishingZoneAndAnUnchangedMinuteKeepsTheOriginal() {
        // Summer time in Ljubljana is UTC+2, winter time UTC+1.
        assertEquals("2026-07-01T05:30:00Z", catchInstant122("2026-07-01", "07:30", null, null))
        assertEquals("2026-01-10T06:30:00Z", catchInstant122("2026-01-10", "07:30", null, null))
        assertEquals("2026-07-01T05:30:42.5Z", catchInstant122("2026-07-01", "07:30", null, "2026-07-01T05:30:42.5Z"))
        assertEquals("2026-07-01T05:31:00Z", catchInstant122("2026-07-01", "07:31", null, "2026-07-01T05:30:42.5Z"))
    }

    @Test
    fun sessionLabelShowsDateAndPeriod() {
        fun session(date: String, period: String?) = JsonObject().apply { addProperty("session_date", date); period?.let { addProperty("period", it) } }
        assertEquals("3. 5. 2026 · Noč pred datumom", sessionLabel122(session("2026-05-03", "night_before")))
        assertEquals("3. 5. 2026 · Lovni dan", sessionLabel122(session("2026-05-03", "day")))
        assertEquals("3. 5. 2026", sessionLabel122(session("2026-05-03", null)))
    }
}
