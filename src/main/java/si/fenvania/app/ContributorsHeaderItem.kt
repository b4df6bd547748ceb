/*
 * Composable header for a contributors list, showing a back button, a title and the text
 * explaining how the top five are ranked.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class ContributorsHeaderItem(
    private val contributors: MutableState<List<JsonObject>?>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Writes null into the shared contributors state, so anything observing it recomposes.
        TextButton(onClick = { contributors.value = null }) { Text(tr("Nazaj")) }
        Text(tr("Dejavni uporabniki"))
        Text(
            tr("Prvih pet po številu ulovov prejme značko Zvestobe. Ob izenačenju odloča prvi ulov, nato stalni ID računa.")
        )
    }
}
