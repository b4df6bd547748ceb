/*
 * Lays out one catch as a padded column holding the lake name, species, a summary line, an
 * optional thumbnail and the action row. It returns a ColumnScope lambda and forwards every
 * argument unchanged to journalTools1222ActionRowContent, so the card and the row write to the
 * same caller-owned state.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

fun journalTools1222CardContent(
    catchItem: CatchItem,
    service: SupabaseApi?,
    api: Api,
    context: Context,
    auth: String,
    scope: CoroutineScope,
    loaded134: MutableState<Boolean>,
    diskKey: String,
    photo: MutableState<CatchItem?>,
    edit: MutableState<CatchItem?>,
    share: MutableState<Int?>,
    rows: MutableState<List<CatchItem>>,
    waters134: MutableState<List<Lake>>,
    sessions: MutableState<List<JsonObject>>,
    tripDetails: MutableState<List<JsonObject>>,
    status: MutableState<String>,
    deleteJob: MutableState<Job?>,
    pendingDelete: MutableState<Int?>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(catchItem.lake, style = MaterialTheme.typography.titleMedium)
        // A null species falls back to a translated placeholder.
        Text(
            catchItem.fish_species ?: tr("Vrsta ni vpisana"),
        )
        // Example trace: a weight_kg of 2.5 and a null length_cm give "<first ten characters of
        // caught_at> · 2.5 kg · — cm".
        Text(
            buildString {
                // take(10) keeps at most ten characters, so a shorter caught_at string is shown
                // whole.
                append(catchItem.caught_at.take(10))
                append(" · ")
                // A null weight or length prints a dash, which keeps the unit text in place.
                append(catchItem.weight_kg ?: "—")
                append(" kg · ")
                append(catchItem.length_cm ?: "—")
                append(" cm")
            },
        )
        // The image is drawn only when a service exists and the catch has a photo_path.
        // thumbnail_path is preferred, and photo_path is the fallback.
        if (service != null && catchItem.photo_path != null) {
            SharedImage(
                service,
                auth,
                catchItem.thumbnail_path ?: catchItem.photo_path,
                "fish-photos",
                catchItem.lake,
                true,
            ) {
                // Tapping the image sets the same photo state as the Photo button in the action
                // row.
                photo.value = catchItem
            }
        }
        ActionRow134(
            content = journalTools1222ActionRowContent(
                catchItem,
                service,
                api,
                context,
                auth,
                scope,
                loaded134,
                diskKey,
                photo,
                edit,
                share,
                rows,
                waters134,
                sessions,
                tripDetails,
                status,
                deleteJob,
                pendingDelete,
            ),
        )
    }
}
