/*
 * Draws one row of a three-column photo grid of catches. Each element of items is one row's list
 * of catch objects, and each catch becomes a square cell. The cell shows the catch's image with a
 * caption strip of lake, weight and length along its bottom edge. Tapping a cell writes that catch
 * into the shared full state, which other code reads to show it. The service and auth values are
 * passed to the image loader unchanged.
 */
package si.fenvania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

private class JournalTools1222ItemRow(
    private val items: List<List<JsonObject>>,
    private val full: MutableState<JsonObject?>,
    private val service: SupabaseApi,
    private val auth: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index i must lie within items. A row can be empty, which yields three spacers.
        val row = items[i]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { item ->
                Box(
                    Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clickable { full.value = item },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The thumbnail path is used when it is not blank, and the full photo path
                    // otherwise, so catches without a thumbnail still show an image.
                    SharedImage(
                        service,
                        auth,
                        item.str("thumbnail_path").ifBlank { item.str("photo_path") },
                        "fish-photos",
                        item.str("lake_name"),
                        true
                    )
                    // Declared after the image inside the Box, so it is drawn on top of it.
                    Text(
                        "${item.str("lake_name")}\n${item.str("weight_kg")} kg · ${item.str("length_cm")} cm",
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .background(Color.Black.copy(0.82f))
                            .padding(4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Pad short rows so every row has three equal cells
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
