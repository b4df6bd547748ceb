/*
 * Composable label for one lake row, built from fields of its JSON object.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class LakeRowLabel(
    private val lake: JsonObject
) {
    @Composable
    fun invoke(item: RowScope) {
        // take(10) keeps at most the first ten characters of caught_at, and a shorter value stays
        // whole.
        Text(str(lake, "lake_name") + " · " + str(lake, "caught_at").take(10))
    }
}
