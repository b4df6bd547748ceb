/*
 * Supplies the approve and reject buttons that sit in the flow row of a pending photo's card. Each
 * button passes its work to task together with the shared scope, busy and status holders. Both
 * buttons read the same busy flag for their enabled state.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Approve and reject actions of one water photo under review. Approving sends the card's cover
 * choice; both reload the admin data afterwards.
 */
@Composable
internal fun FlowRowScope.AdminActionRowContent(
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    item: JsonObject,
    cover: Boolean,
    busy: MutableState<Boolean>,
    reviewCover134: SnapshotStateMap<String, Boolean>,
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
    // Approve is the filled primary button and the only one that passes cover and reviewCover134.
    // The other arguments are the admin screen's state holders, passed straight through to
    // approveCoverPhoto.
    AppButton13({ task(scope, busy, status) { approveCoverPhoto(service, auth, item, cover, reviewCover134, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134) } }, enabled = !busy.value) { Text(tr("Odobri")) }
    // Reject is a plain text button and sends no cover choice. Apart from cover and
    // reviewCover134, it passes the same state holders as approve.
    TextButton({ task(scope, busy, status) { rejectPhoto(service, auth, item, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134) } }, enabled = !busy.value) { Text(tr("Zavrni")) }
}
