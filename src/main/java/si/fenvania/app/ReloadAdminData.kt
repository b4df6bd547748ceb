package si.fenvania.app

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Forwards every argument to v12AdminReload by position, in the same order. Many parameters share the
 * type MutableState<String>, so a reordering here would still compile while wiring the wrong
 * state.
 */
internal suspend fun reloadAdminData(
    service: SupabaseApi,
    auth: String,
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
) = v12AdminReload(service, auth, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134)
