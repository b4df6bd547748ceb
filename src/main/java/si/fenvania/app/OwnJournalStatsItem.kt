/*
 * Shows journal statistics from current rows, sessions and trip details, storing the catch passed
 * to its callback in photo.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

@Composable
fun LazyItemScope.OwnJournalStatsItem(
    rows: MutableState<List<CatchItem>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    photo: MutableState<CatchItem?>
) {
    // Remembered with no keys, the callback keeps the photo holder from the first composition.
    JournalStatisticsContent134(rows.value, sessions.value, tripDetails.value, remember { { row: CatchItem -> photo.value = row } })
}
