/*
 * Renders one lazy-list item of the admin screen: a horizontally scrollable row of tab buttons,
 * then sections for app display switches, admin account security and the selected tab's content,
 * then a progress bar and a status line. All state lives in MutableState objects supplied by the
 * caller, so every section reads and writes the same busy, status and tab values. Choosing a
 * different tab hands leave a block that marks the screen busy, selects the tab and clears the
 * status. While busy is true, the tab buttons are disabled and the progress bar is shown.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * A composable item lambda written as a class; each constructor value is forwarded to the tab row,
 * a section builder or V12AdminSettingsContent without being changed here.
 */
internal class AdminItemContent(private val leave: (() -> Unit) -> Unit, private val busy: MutableState<Boolean>, private val tab: MutableState<String>, private val status: MutableState<String>, private val scope: CoroutineScope, private val api: SupabaseApi, private val auth: String, private val allAdsDisabled: MutableState<Boolean>, private val testNotice: MutableState<Boolean>, private val requireConfirms: MutableState<Boolean>, private val context: Context, private val locationMatches: List<Lake>, private val allowedLocationWaters: List<Lake>, private val search: MutableState<String>, private val offset: MutableIntState, private val users: MutableState<JsonArray>, private val release: MutableState<JsonObject>, private val version: MutableState<String>, private val code: MutableState<String>, private val minCode: MutableState<String>, private val apkUrl: MutableState<String>, private val checksum: MutableState<String>, private val notes: MutableState<String>, private val releaseBaseline: MutableState<List<String>>, private val adminData: MutableState<JsonObject>, private val adId: MutableState<String>, private val adPath: MutableState<String>, private val adEnabled: MutableState<Boolean>, private val adUrl: MutableState<String>, private val adLabel: MutableState<String>, private val adPhoto: MutableState<Uri?>, private val adBaseline: MutableState<List<String>>, private val reviewCover: SnapshotStateMap<String, Boolean>, private val locationSearch: MutableState<String>) : @Composable LazyItemScope.() -> Unit {
    @Composable
override fun invoke(
        item: LazyItemScope
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Each label string is also the value stored in tab, and that value is the title
                // of the third section, so these literals act as the tab keys.
                listOf("Uporabniki", "Pregled", "Oglasi", "Lokacije", "Izdaja").forEach { entry ->
                    val action = remember(entry, leave) {
                        {
                            // Clicking the tab already selected does nothing; otherwise the switch
                            // is passed to leave as a block rather than run here directly.
                            if (tab.value != entry) leave {
                                // Busy is raised before the tab changes, so the buttons disable
                                // and the progress bar shows as the new tab's content starts.
                                busy.value = true
                                tab.value = entry
                                // Clearing status hides the status line below, since it renders
                                // only for non-blank text.
                                status.value = ""
                            }
                        }
                    }
                    TextButton(
                        onClick = action,
                        enabled = !busy.value
                    ) { Text(tr(entry)) }
                }
            }
            SettingsSection131("Prikaz aplikacije") {
                // Each builder returns a content lambda that is invoked at once with the section's
                // receiver via (this).
                allAdsDisabledswitchRows1(
                    scope,
                    api,
                    auth,
                    allAdsDisabled,
                    busy,
                    status,
                    testNotice,
                    requireConfirms
                )(this)
            }
            SettingsSection131("Varnost administratorskega računa") {
                passwordEmailButton1(scope, api, auth, busy, status)(this)
            }
            // The section title is the current tab label, so the settings content below changes
            // along with the selected tab.
            SettingsSection131(tab.value) {
                V12AdminSettingsContent(
                    scope,
                    api,
                    auth,
                    leave,
                    context,
                    locationMatches,
                    allowedLocationWaters,
                    tabState = tab,
                    searchState = search,
                    busyState = busy,
                    offsetState = offset,
                    usersState = users,
                    releaseState = release,
                    versionState = version,
                    codeState = code,
                    minCodeState = minCode,
                    apkUrlState = apkUrl,
                    checksumState = checksum,
                    notesState = notes,
                    releaseBaseline134State = releaseBaseline,
                    adminDataState = adminData,
                    adIdState = adId,
                    adPathState = adPath,
                    adEnabledState = adEnabled,
                    adUrlState = adUrl,
                    adLabelState = adLabel,
                    adPhotoState = adPhoto,
                    adBaseline134State = adBaseline,
                    statusState = status,
                    reviewCover134 = reviewCover,
                    locationSearchState = locationSearch
                )(this)
            }
            if (busy.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // A blank or empty status shows nothing; any other text goes through tr before
            // display.
            if (status.value.isNotBlank()) Text(
                tr(status.value)
            )
        }
    }
}
