/*
 * Builds a nested-scroll connection that calls refresh when a downward drag leaves at least 80 dp
 * of unconsumed scroll before a fling. The pull is reset after every fling.
 */
package si.fenvania.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

@Composable
internal fun pullRefresh1225(refresh: () -> Unit): NestedScrollConnection {
    // The latest refresh lambda is called without rebuilding the remembered connection.
    val action by rememberUpdatedState(refresh)
    val limit = with(LocalDensity.current) { 80.dp.toPx() }
    // Keyed on limit, so a density change builds a new connection with the pull reset.
    return remember(limit) {
        object : NestedScrollConnection {
            // Downward overscroll accumulated by the user since the last fling.
            var pulled = 0f
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Consecutive downward leftovers add up, e.g. 50 px then 40 px gives 90 px, past
                // the limit at density 1 (80 px). Any other value restarts at zero.
                pulled = if (available.y > 0) pulled + available.y else 0f
                return Offset.Zero
            }
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (pulled >= limit) action(); pulled = 0f
                return Velocity.Zero
            }
        }
    }
}
