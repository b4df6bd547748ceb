/*
 * Adds two paging buttons to a flow row. Each one moves the shared offset by 50 and then hands
 * v12AdminReload to task, together with busy and status. Every admin state holder is passed
 * through, so a single reload can refresh the user list and the release and ad fields. The
 * existing tab and search values stay in effect while paging.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

// Pages through the user list 50 entries at a time and reloads the admin data.
@Composable
internal fun FlowRowScope.AdminPager(
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    busy: MutableState<Boolean>,
    offset: MutableIntState,
    tab: MutableState<String>,
    search: MutableState<String>,
    users: MutableState<JsonArray>,
    release: MutableState<JsonObject>,
    version: MutableState<String>,
    code: MutableState<String>,
    minCode: MutableState<String>,
    apkUrl: MutableState<String>,
    checksum: MutableState<String>,
    notes: MutableState<String>,
    releaseBaseline: MutableState<List<String>>,
    adminData: MutableState<JsonObject>,
    adId: MutableState<String>,
    adPath: MutableState<String>,
    adEnabled: MutableState<Boolean>,
    adUrl: MutableState<String>,
    adLabel: MutableState<String>,
    adPhoto: MutableState<Uri?>,
    adBaseline: MutableState<List<String>>,
    status: MutableState<String>,
) {
    // The offset changes before the reload so the reload reads the new value. It is clamped at
    // zero, so an offset of 30 goes to 0 rather than -20. The button is disabled on the first
    // page.
    TextButton(onClick = { offset.intValue = (offset.intValue - 50).coerceAtLeast(0); task(scope, busy, status) { v12AdminReload(service, auth, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline) } }, enabled = !busy.value && offset.intValue > 0) { Text(tr("Prejšnjih 50")) }
    // This stays enabled only when the current page returned exactly 50 users, since a shorter
    // page means the list has ended.
    TextButton(onClick = { offset.intValue += 50; task(scope, busy, status) { v12AdminReload(service, auth, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline) } }, enabled = !busy.value && users.value.size() == 50) { Text(tr("Naslednjih 50")) }
}
