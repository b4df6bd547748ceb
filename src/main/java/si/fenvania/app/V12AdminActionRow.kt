package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the approve and reject actions for one entry p. The whole admin state is passed in only so
 * it can be handed to the admin reload after either decision.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun V12AdminActionRow(
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
    p: JsonObject,
    busy: MutableState<Boolean>,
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
    status: MutableState<String>,
    task: (CoroutineScope, MutableState<Boolean>, MutableState<String>, suspend () -> Unit) -> Unit
) {
    // approveV12Location reviews the location and then reloads, so the reload starts only after
    // the review returns. If the review throws, no reload runs. Both buttons are disabled while
    // busy is true.
    ActionRow134 { AppButton13({ task(scope, busy, status) { approveV12Location(api, auth, p, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134) } }, enabled = !busy.value) { Text(tr("Odobri")) }
        // Same flow as the button above, through rejectV12Location.
        TextButton({ task(scope, busy, status) { rejectV12Location(api, auth, p, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134) } }, enabled = !busy.value) { Text(tr("Zavrni")) }
    }
}
