/*
 * Shows the label that sessionLabel122 builds for a session object as text in a row.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
fun RowScope.SessionLabelContent(session: JsonObject) {
    Text(sessionLabel122(session))
}
