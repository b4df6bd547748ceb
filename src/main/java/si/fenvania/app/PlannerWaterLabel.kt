/*
 * picks the button text from the selected id: the matching lake's label, or the translated prompt
 * otherwise.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// label text shown on the picker button
class PlannerWaterLabel(
    private val waters: List<Lake>,
    private val selected: Int?
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // a null selection and an id missing from waters both fall through to the prompt.
        val waterLabel = waters.firstOrNull { it.id == selected }
            ?.let { waterLabel134(it, waters) }
            ?: tr("Izberi vodo")
        Text(waterLabel)
    }
}
