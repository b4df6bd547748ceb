/*
 * Renders an export section with CSV and PDF buttons. Each button snapshots the currently visible
 * catch rows into exported, then opens its save-file launcher with a default file name. The
 * snapshot waits in exported until the launcher returns a Uri; the caller supplies the launchers
 * and what they write.
 */
package si.fenvania.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExportSection(
    private val visible: List<CatchItem>,
    private val csv: ManagedActivityResultLauncher<String, Uri?>,
    private val pdf: ManagedActivityResultLauncher<String, Uri?>,
    private val exported: MutableState<List<CatchItem>>,
) {
    @Composable
    operator fun invoke(sectionScope: ColumnScope) {
        Text(
            tr("CSV in PDF vključujeta ribolove v izbranem obdobju, tudi brez ulova. Natančen GPS ostane zaseben.")
        )
        ActionRow134 {
            // The lambda is remembered against visible and csv, so a new list or launcher rebuilds
            // it and the snapshot takes the current rows, not a stale list.
            TextButton(
                onClick = remember(visible, csv) {
                    {
                        setExportedAndLaunch(csv, "Moj-dnevnik.csv")
                    }
                },
                content = { Text("CSV") }
            )
            TextButton(
                onClick = remember(visible, pdf) {
                    {
                        setExportedAndLaunch(pdf, "Moj-dnevnik.pdf")
                    }
                },
                content = { Text("PDF") }
            )
        }
    }

    // Keeps a copy of the shown rows for the export, then asks where to save the file.
    private fun setExportedAndLaunch(launcher: ManagedActivityResultLauncher<String, Uri?>, fileName: String) {
        // This is set before launching, so the state already holds the rows when the save result
        // comes back. An empty visible list gives an empty snapshot.
        exported.value = visible.toList()
        // fileName is the launcher's String input, offered as the suggested name of the new file.
        launcher.launch(fileName)
    }
}
