/*
 * Builds the per-catch row of action buttons as a composable FlowRow lambda. The Photo button is
 * shown for every catch, while Edit, Share, the gallery entry and Delete appear only when a
 * SupabaseApi service is supplied. The gallery entry also requires api to be that very instance.
 * Photo, Edit and Share only write the catch or its id into caller-owned MutableState holders.
 * Deletion and the gallery's save callback hand the shared journal state to DeleteCatchAction and
 * ReloadJournalAction.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Returns a lambda instead of drawing directly, so the caller decides where it is composed. The
 * holders passed in belong to the caller, which sees every write made through them.
 */
fun journalTools1222ActionRowContent(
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
): @Composable FlowRowScope.() -> Unit = {
    TextButton(
        onClick = { photo.value = catchItem },
    ) {
        journalTools1222PhotoLabel()
    }
    if (service != null) {
        // Edit stores the whole item, whereas Share below stores only its id.
        TextButton(
            onClick = {
                edit.value = catchItem
            },
        ) {
            journalTools1222EditLabel()
        }
        TextButton(
            onClick = {
                share.value = catchItem.id
            },
        ) {
            journalTools1222ShareLabel()
        }
        // The gallery entry is only offered when the active API is the same instance as the service
        if (api === service) {
            CatchGalleryEntry134(
                service,
                context,
                auth,
                catchItem,
                onSaved = ReloadJournalAction(
                    scope,
                    api,
                    auth,
                    loaded134,
                    service,
                    rows,
                    waters134,
                    sessions,
                    tripDetails,
                    status,
                    context,
                    diskKey,
                ),
            )
        }
        // A fresh DeleteCatchAction is built on each click and invoked at once. It receives the
        // same shared holders, including deleteJob and pendingDelete.
        TextButton(
            onClick = {
                DeleteCatchAction(
                    catchItem,
                    scope,
                    deleteJob,
                    pendingDelete,
                    service,
                    auth,
                    api,
                    loaded134,
                    rows,
                    waters134,
                    sessions,
                    tripDetails,
                    status,
                    context,
                    diskKey,
                ).invoke()
            },
        ) {
            journalTools1222DeleteLabel()
        }
    }
}

/**
 * Each label passes its text through tr before it is displayed.
 */
@Composable
private fun journalTools1222PhotoLabel() = Text(tr("Fotografija"))

@Composable
private fun journalTools1222EditLabel() = Text(tr("Uredi"))

@Composable
private fun journalTools1222ShareLabel() = Text(tr("Deli"))

@Composable
private fun journalTools1222DeleteLabel() = Text(tr("Izbriši"))
