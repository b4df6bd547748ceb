/*
 * Builds the body of one admin card for entry p: a padded column with its name, its coordinates
 * and the approve and reject row. Every state holder and the task runner arrive here only to be
 * handed unchanged to V12AdminActionRow, which uses them to run the decision and reload
 * afterwards.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Being a ColumnScope extension, it can only be called inside a column, such as a card's content.
 */
@Composable
internal fun ColumnScope.V12AdminCardContent(
    p: JsonObject,
    scope: CoroutineScope,
    api: SupabaseApi,
    auth: String,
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
    // Latitude and longitude share one text line, separated by a comma and space, so if str yields
    // 46.05 and 14.5 the line reads 46.05, 14.5.
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(str(p, "name")); Text("${str(p, "latitude")}, ${str(p, "longitude")}"); V12AdminActionRow(scope, api, auth, p, busy, tab, search, offset, users, release, version, code, minCode, apkUrl, checksum, notes, releaseBaseline134, adminData, adId, adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134, status, task) }
}
