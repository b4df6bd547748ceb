package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// A tab button's text: the tab key, translated only for display.
@Composable
internal fun RowScope.AdminTabLabel(entry: String) {
    Text(tr(entry))
}
