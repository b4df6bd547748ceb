/*
 * Shows WaterInformation134 for the given water inside a column.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable internal fun ColumnScope.SecondaryWaterContent(voda: MapWater) {
    WaterInformation134(voda)
}
