/*
 * Shows a large title above a single-line search field bound to waterQuery134. The field displays
 * the state's current value and writes each edit straight back, so whoever holds that state sees
 * the query as it is typed.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun PublicJournalTools1222WaterSearch(
    waterQuery134: MutableState<String>,
) {
    Text(
        text = tr("Javna evidenca"),
        style = MaterialTheme.typography.titleLarge
    )
    // Reading the value during composition means each change to waterQuery134 recomposes the field
    // with the new text.
    val source: String = waterQuery134.value
    val shape: RoundedCornerShape = RoundedCornerShape(size = 14.dp)
    // The test tag lets UI tests locate this field.
    val modifier: Modifier = Modifier
        .testTag(tag = "public-water-search134")
        .fillMaxWidth()
    OutlinedTextField(
        value = source,
        onValueChange = { q ->
            waterQuery134.value = q
        },
        modifier = modifier,
        placeholder = { Text(tr("Išči vodo")) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = shape
    )
}
