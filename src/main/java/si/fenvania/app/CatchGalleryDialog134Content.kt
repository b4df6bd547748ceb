/*
 * Renders one photo card in the catch gallery dialog: a numbered title, the image and an action
 * row. A row with a local_id is read from on-device files for the current owner, preferring
 * small_id. Any other row is drawn by SharedImage, preferring thumbnail_path over photo_path. All
 * shared dialog state passes through unchanged to CatchGalleryActionRow for the row's actions.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one gallery row plus the dialog's shared state. Content is an operator invoke on
 * ColumnScope, so callers compose it from inside a column.
 */
class CatchGalleryDialog134Content(
    private val index: Int,
    private val row: JsonObject,
    private val service: SupabaseApi,
    private val auth: String,
    private val owner: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val catchId: Int,
    private val busy: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val rows: MutableState<List<JsonObject>>,
    private val dirty: MutableState<Boolean>,
    private val request: MutableState<String?>,
    private val revision: MutableState<Long?>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first photo (index 0) gets a separate label, and the shown number is 1-based, so
            // index 2 displays 3.
            Text(tr(if (index == 0) "Naslovna fotografija" else "Fotografija") + " " + (index + 1))
            if (str(row, "local_id").isNotBlank()) {
                // Locally stored photo: prefer the small rendition when it exists.
                val bitmap = remember(str(row, "local_id"), owner.value) {
                    // Any read or decode failure becomes null, and the card then shows no image
                    // instead of failing.
                    runCatching {
                        val files = GalleryFiles134(context, owner.value)
                        val sequence = str(row, "small_id")
                        val bytes = files.read(sequence.ifBlank { str(row, "local_id") })
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }.getOrNull()
                }
                // Recycles the bitmap when the card leaves composition or a new decode replaces
                // it, which frees its pixel memory.
                DisposableEffect(bitmap) { onDispose { bitmap?.recycle() } }
                bitmap?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = tr("Fotografija"),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 150.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            } else {
                // A blank thumbnail_path falls back to photo_path.
                val sequence = str(row, "thumbnail_path")
                SharedImage(service, auth, sequence.ifBlank { str(row, "photo_path") }, "fish-photos", tr("Fotografija"), true)
            }
            ActionRow134 {
                // Passes the same mutable state holders, so actions in the row can change rows,
                // busy, locked, dirty and status for the whole dialog.
                with(CatchGalleryActionRow(index, scope, service, auth, catchId, row, busy, locked, rows, dirty, request, revision, status)) { ActionRow134() }
            }
        }
    }
}
