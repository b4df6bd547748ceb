package si.fenvania.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchHistoryStore134Test {
    private val preferences = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("rd-water-search134-test", Context.MODE_PRIVATE)

    @Test
    fun newestFirstOneRowPerWaterAtMostEightAndKeptAcrossStores() {
        val store = SearchHistoryStore134(preferences)
        (1..9).forEach { store.remember("w$it", "iskanje $it") }
        store.remember("w5", " Sava ")
        val expected = listOf("w5" to "Sava") + listOf(9, 8, 7, 6, 4, 3, 2).map { "w$it" to "iskanje $it" }
        assertEquals(expected, store.rows.map { it.id to it.query })
        assertEquals(expected, SearchHistoryStore134(preferences).rows.map { it.id to it.query })
    }

    @Test
    fun clearEmptiesTheStoredHistoryAndUnreadableRowsCountAsNone() {
        val store = SearchHistoryStore134(preferences)
        store.remember("w1", "Krka")
        store.clear()
        assertEquals(emptyList<WaterSearch134>(), SearchHistoryStore134(preferences).rows)

        preferences.edit().putString("rows", "{not json").commit()
        assertEquals(emptyList<WaterSearch134>(), SearchHistoryStore134(preferences).rows)
    }

    @Test
    fun readsTheRowsThePreferencesBackupRestores() {
        preferences.edit().putString("rows", """[{"id":"w2","query":"Soča"},{"id":"","query":"x"},{"id":"w3"}]""").commit()
        assertEquals(listOf(WaterSearch134("w2", "Soča")), SearchHistoryStore134(preferences).rows)
    }
}
