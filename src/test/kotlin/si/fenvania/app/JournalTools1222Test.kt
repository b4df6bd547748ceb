package si.fenvania.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JournalTools1222Test {
    /**
     * Every helper row shares the water "Bled" and a 40.0 length, so only time, weight and species
     * differ.
     */
    private fun catch(id: Int, at: String, kg: Double?, species: String? = "Krap") =
        CatchItem(id, "Bled", at, kg, 40.0, fish_species = species)

    @Test
    fun ownJournalFilterUsesFishingDaysMinimumWeightAndWeightOrder() {
        val rows = listOf(
            catch(1, "2024-06-30T23:30:00Z", 2.0),
            catch(2, "2024-06-30T10:00:00Z", null),
            catch(3, "2024-07-02T10:00:00Z", 1.2),
            catch(4, "2024-07-01T08:00:00Z", 3.5, "Ščuka"),
        )
        // 23:30 UTC on 30 June is already 1 July in Ljubljana.
        assertEquals(listOf(4, 1), filter1222(rows, JournalFilter1222(from = "2024-07-01", to = "2024-07-01")).map { it.id })
        // A comma decimal works, and catches without a weight drop out.
        assertEquals(listOf(4, 1), filter1222(rows, JournalFilter1222(weight = "1,5", sort = "weight")).map { it.id })
        // Unweighed catches sort last by weight; by date the newest comes first.
        assertEquals(listOf(4, 1, 3, 2), filter1222(rows, JournalFilter1222(sort = "weight")).map { it.id })
        // With the default filter the order is by time, newest first: 3 on 2 July, 4 on 1 July
        // 08:00, 1 on 30 June 23:30 UTC, then 2.
        assertEquals(listOf(3, 4, 1, 2), filter1222(rows, JournalFilter1222()).map { it.id })
        // Lower-case "šču" matches "Ščuka", so case does not matter and part of the name is
        // enough.
        assertEquals(listOf(4), filter1222(rows, JournalFilter1222(species = "šču")).map { it.id })
    }

    @Test
    fun catchCsvQuotesCellsAndDefusesFormulas() {
        val csv = csv1222(listOf(CatchItem(1, "=HYPERLINK(\"x\")", "2024-07-01T08:00:00Z", 2.5, null, bait = "-koruza")))
        assertTrue(csv.startsWith("\uFEFF\"Datum\";\"Voda\";"))
        val row = csv.removePrefix("\uFEFF").split("\r\n")[1]
        // The water's leading "=" and the bait's leading "-" gain an apostrophe, inner quotes are
        // doubled, and the missing length is an empty cell.
        assertEquals("\"2024-07-01T08:00:00Z\";\"'=HYPERLINK(\"\"x\"\")\";\"\";\"2.5\";\"\";\"\";\"'-koruza\";\"\"", row)
    }
}
