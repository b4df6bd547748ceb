/*
 * Shows one catch as a date and weight line inside a row.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CatchTextContent(private val item: CatchItem) {
    @Composable
    operator fun invoke(scope: RowScope) { 
        // take(10) keeps at most the first ten characters of caught_at, and a null weight shows a
        // dash.
        Text("${item.caught_at.take(10)} · ${item.weight_kg ?: "—"} kg")
     }
}
