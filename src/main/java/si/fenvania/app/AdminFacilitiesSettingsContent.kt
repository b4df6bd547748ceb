/*
 * Renders an admin panel for water facilities: two feature switches, a list of pending user
 * suggestions, and a review dialog for the picked one. It keeps no state of its own. It reads and
 * writes MutableState objects that the caller owns, so changes made here show up wherever the
 * caller reads them. Switches write to "rd_water_feature_controls". Refresh fills rows. Tapping a
 * row sets selected, which opens the dialog. Every network outcome, whether success text or an
 * exception message, ends up in status.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AdminFacilitiesSettingsContent(
    private val scope: CoroutineScope,
    private val service: SupabaseApi,
    private val auth: String,
    private val controls: MutableState<JsonObject?>,
    private val status: MutableState<String>,
    private val rows: MutableState<List<JsonObject>>,
    private val selected: MutableState<JsonObject?>,
    private val reason: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val control = controls.value
        // The switches appear only once controls is non-null, and nothing in this code loads them.
        control?.let { current ->
            listOf("show_information" to "Prikaži opombe in podatke o vodi", "allow_suggestions" to "Omogoči predloge uporabnikov").forEach { (key, label) ->
                Row(verticalAlignment = Alignment.Top) {
                    Switch(
                        checked = current.flag(key),
                        onCheckedChange = {
                            scope.launch {
                                try {
                                    // The write runs before the local update, so a failed write
                                    // leaves the switch where it was and only sets status.
                                    service.featureWrite(auth, "rd_water_feature_controls", mapOf(key to it), "true")
                                    // A new copy is assigned rather than mutating current, which
                                    // both switch lambdas captured.
                                    controls.value = current.deepCopy().apply { addProperty(key, it) }
                                    status.value = "Nastavitev je shranjena."
                                } catch (e: Exception) {
                                    // A null message becomes empty, which the blank check below
                                    // hides.
                                    status.value = e.message.orEmpty()
                                }
                            }
                        },
                    )
                    Text(tr(label), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        OutlinedButton(
            onClick = {
                scope.launch {
                    try {
                        // Uses PostgREST-style query parameters. The result replaces the whole
                        // list, so an empty reply clears it.
                        rows.value = service.featureRows(auth, "rd_water_suggestions", mapOf("status" to "eq.pending", "order" to "created_at"))
                    } catch (e: Exception) {
                        status.value = e.message.orEmpty()
                    }
                }
            },
        ) { refreshLabel() }
        // Selecting a row clears reason, so text typed for an earlier suggestion does not carry
        // over.
        rows.value.forEach { row ->
            TextButton(onClick = { selected.value = row; reason.value = "" }) { Text(row.str("catalog_url")) }
        }
        if (status.value.isNotBlank()) {
            // Both fixed messages and server error text go through tr.
            Text(tr(status.value))
        }
        // The picked suggestion is approved with the information it proposes, or rejected with the typed reason.
        selected.value?.let { row ->
            val info = row.get("information")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            // Dismissing clears only the selection. Rows and reason stay.
            AlertDialog(
                onDismissRequest = { selected.value = null },
                title = { Text(row.str("catalog_url")) },
                text = {
                    Column {
                        // Primitives show as plain strings, while nested objects or arrays show as
                        // JSON text.
                        info.entrySet().forEach { (key, value) -> Text("${tr(key)}: ${if (value.isJsonPrimitive) value.asString else value.toString()}") }
                        OutlinedTextField(reason.value, { reason.value = it }, label = { Text(tr("Razlog zavrnitve")) })
                    }
                },
                confirmButton = { TextButton(onClick = { scope.launch { approveWaterReview(service, auth, row, info, selected, rows, status) } }) { Text(tr("Odobri")) } },
                dismissButton = { TextButton(onClick = { scope.launch { rejectWaterReview(service, auth, row, reason, selected, rows, status) } }) { Text(tr("Zavrni")) } },
            )
        }
    }
}
