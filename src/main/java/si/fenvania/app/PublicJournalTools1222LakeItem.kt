/*
 * Renders one lake from the list as a full-width outlined button labelled with its name. Clicking
 * it stores that lake in chosen.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun PublicJournalTools1222LakeItem(
    items: List<Lake>,
    chosen: MutableState<Lake?>,
    scope: LazyItemScope,
    index: Int
) {
    // The index must be within items, or the list lookup throws.
    val lake = items[index]
    OutlinedButton(
        onClick = remember(lake) { { chosen.value = lake } },
        modifier = Modifier.fillMaxWidth()
    ) { Text(lake.name) }
}
