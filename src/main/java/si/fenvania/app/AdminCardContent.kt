/*
 * Draws one admin review card: the item's name, shared photo, caption, a cover-photo checkbox and
 * a row of actions. Most parameters are not read here and pass straight through to
 * AdminActionRowContent, so the card links one item to the shared admin screen state. The checkbox
 * writes into reviewCover134 under the item's id, while the box shows the cover value handed in.
 * The caller must therefore read that value back from the map for a tick to stay.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * The item is read for id, name, photo_path and caption.
 */
@Composable
internal fun ColumnScope.AdminCardContent(
    item: JsonObject,
    service: SupabaseApi,
    auth: String,
    cover: Boolean,
    reviewCover134: SnapshotStateMap<String, Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    tab: MutableState<String>,
    search: MutableState<String>,
    offset: MutableIntState,
    users: MutableState<JsonArray>,
    release: MutableState<JsonObject>,
    version: MutableState<String>,
    code: MutableState<String>,
    minCode: MutableState<String>,
    apkUrl: MutableState<String>,
    checksum: MutableState<String>,
    notes: MutableState<String>,
    releaseBaseline134: MutableState<List<String>>,
    adminData: MutableState<JsonObject>,
    adId: MutableState<String>,
    adPath: MutableState<String>,
    adEnabled: MutableState<Boolean>,
    adUrl: MutableState<String>,
    adLabel: MutableState<String>,
    adPhoto: MutableState<Uri?>,
    adBaseline134: MutableState<List<String>>,
    status: MutableState<String>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(str(item, "name"))
        // The caption goes to SharedImage and is also shown as text below it.
        SharedImage(service, auth, str(item, "photo_path"), null, str(item, "caption"))
        Text(str(item, "caption"))
        // Checking the box records this photo's cover choice under its id
        Row(verticalAlignment = Alignment.Top) { Checkbox(cover, { reviewCover134[str(item, "id")] = it }, enabled = !busy.value); Text(tr("Naslovna fotografija")) }
        // The action row gets the state holders themselves, not copies of their values.
        ActionRow134 { AdminActionRowContent(scope, service, auth, item, cover, busy, reviewCover134, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134, status) }
    }
}
