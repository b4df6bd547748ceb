/*
 * Shows the group's "name" field as text inside a row.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
fun RowScope.ServiceNameContent(group: JsonObject?) {
    // A null group throws NullPointerException at the !! operator.
    Text(str(group!!, "name"))
}
