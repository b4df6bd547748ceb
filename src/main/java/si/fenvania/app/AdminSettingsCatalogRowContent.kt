/*
 * Draws one admin settings row: a label and a switch that turns the `hide_catalog` flag in the
 * shared draft settings on or off. The class is a composable function object that takes a
 * `ColumnScope`, so it can be passed wherever column content is expected.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class AdminSettingsCatalogRowContent(
    private val busy: Boolean,
    private val draft: MutableState<RuntimeSettings>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Skrij zavihek Katalog revirjev za vse uporabnike".tr(),
                modifier = Modifier.weight(1F),
            )
            // Each toggle stores a copied `RuntimeSettings` with only `hide_catalog` changed,
            // keeping all other draft fields. Because `draft` is read here, the row recomposes
            // when the draft changes. The switch is disabled while `busy`.
            Switch(
                checked = draft.value.hide_catalog,
                onCheckedChange = { it -> draft.value = draft.value.copy(hide_catalog = it) },
                modifier = Modifier.testTag("catalog-visibility134"),
                enabled = !busy,
            )
        }
    }
}
