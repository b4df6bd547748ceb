/*
 * Renders the label for the personal-records toggle from a caller-owned open flag, drawn inside a
 * RowScope.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordsToggleLabel(private val recordsOpen: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // True picks the hide wording and false the show wording, and reading the state recomposes
        // on change.
        Text(tr(if (recordsOpen.value) "Skrij osebne rekorde" else "Prikaži osebne rekorde"))
    }
}
