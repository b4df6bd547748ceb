/*
 * Shows the journal filter inside a lazy list item. It builds the filter's choice lists from the
 * loaded catches, trip details and sessions, and writes each edited filter back into filterState.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.Instant

@Composable
internal fun LazyItemScope.FilterItem(
    filterState: MutableState<JournalFilter1222>,
    rows: MutableState<List<CatchItem>>,
    tripDetails: MutableState<List<JsonObject>>,
    sessions: MutableState<List<JsonObject>>
) {
    // The option lists are rebuilt from the current state values on every recomposition. No
    // distinct() is applied here, so a lake or species is passed once for each catch that names
    // it.
    Filter1222(
        f = filterState.value,
        compact = true,
        waterOptions = rows.value.map { it.lake },
        speciesOptions = rows.value.mapNotNull { it.fish_species },
        baitOptions = (rows.value.mapNotNull { it.bait } + tripDetails.value.map { it.str("bait") }).filter { it.isNotBlank() },
        methodOptions = (rows.value.mapNotNull { it.fishing_method } + tripDetails.value.map { it.str("fishing_method") }).filter { it.isNotBlank() },
        // Years of catches in the fishing time zone, then years of the logged sessions
        extraOptions = rows.value.mapNotNull { runCatching { Instant.parse(it.caught_at).atZone(fishingZone).year.toString() }.getOrNull() } + sessions.value.map { it.str("session_date").take(4) },
        advanced = true,
        change = { filterState.value = it }
    )
}
