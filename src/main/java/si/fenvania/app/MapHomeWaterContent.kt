/*
 * Renders the given water content composable directly, adding no layout, state or modifiers.
 */
package si.fenvania.app

import androidx.compose.runtime.Composable

@Composable
fun MapHomeWaterContent(
    waterContent: @Composable () -> Unit
) {
    waterContent()
}
