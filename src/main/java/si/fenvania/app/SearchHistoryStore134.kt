package si.fenvania.app

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * The recent water searches of one connection, kept under "rows" in its own preferences file as a
 * JSON array of {id, query}, the form the preferences backup reads and restores. rows is Compose
 * state, so a shown history follows remember and clear.
 */
class SearchHistoryStore134(private val preferences: SharedPreferences) {
    internal var rows by mutableStateOf(read())
        private set

    // Stored rows that cannot be read count as no history.
    private fun read(): List<WaterSearch134> = runCatching {
        recentSearches134(JsonParser.parseString(preferences.getString("rows", "[]")).asJsonArray
            .filter { it.isJsonObject }
            .map { it.asJsonObject.let { row -> WaterSearch134(row.str("id"), row.str("query")) } })
    }.getOrDefault(emptyList())

    private fun write(next: List<WaterSearch134>) {
        rows = next
        preferences.edit().putString("rows", Gson().toJson(next)).apply()
    }

    /** Puts the water first, under the query that found it; see recentSearches134. */
    fun remember(id: String, query: String) = write(recentSearches134(rows, WaterSearch134(id, query)))

    fun clear() = write(emptyList())
}
