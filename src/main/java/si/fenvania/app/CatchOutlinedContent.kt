/*
 * Shows one summary line for a catch JSON object inside a row.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class CatchOutlinedContent(private val f: JsonObject) {
    @Composable
    operator fun invoke(scope: RowScope) { 
        // An empty max_weight value is shown as a dash instead of a number.
        Text("${str(f, "name")} · ${str(f, "max_weight").ifEmpty { "—" }} kg · ${str(f, "catch_count")} ulovov")
     }
}
