/*
 * Shows the label that sessionLabel122 builds from one session object as plain text inside a row.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
fun RowScope.OwnJournalSessionLabel(session: JsonObject) {
    Text(sessionLabel122(session))
}
