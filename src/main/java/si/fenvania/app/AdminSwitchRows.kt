/*
 * Builds column content with three admin toggle rows, each tied to one boolean MutableState and
 * one SupabaseApi setter. A tap hands a suspend block to task along with scope, busy and status.
 * That block calls the server first and copies the checked value into local state only after the
 * call returns. Every control reads busy, so all three are disabled together while it is true.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda is what gets composed, so the rows appear in the order written inside the
 * caller's column. A null auth is passed to the api unchanged.
 */
@Composable
internal fun allAdsDisabledswitchRows1(scope: CoroutineScope, api: SupabaseApi, auth: String?, allAdsDisabled: MutableState<Boolean>, busy: MutableState<Boolean>, status: MutableState<String>, testNotice: MutableState<Boolean>, requireConfirms: MutableState<Boolean>): @Composable (ColumnScope.() -> Unit) = {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        val value = allAdsDisabled.value
        val enabled = !busy.value
        // Keyed on scope, api and auth only, so the same callback instance is reused across
        // recompositions until one of those three changes.
        val onCheckedChange = remember(scope, api, auth) { { checked: Boolean ->
            task(scope, busy, status) {
                api.setAllAdsDisabled(auth, checked)
                // This runs after the api call, so if that call throws, this line is skipped and
                // the checkbox keeps showing the previous value.
                allAdsDisabled.value = checked
                status.value = si.fenvania.app.tr("Splo\u0161no stikalo oglasov je posodobljeno.")
            }
        } }
        Checkbox(checked = value, onCheckedChange = onCheckedChange, enabled = enabled)
        Text(tr("Vsi oglasi izklopljeni"))
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        val value = testNotice.value
        val enabled = !busy.value
        val onCheckedChange = remember(scope, api, auth) { { checked: Boolean ->
            task(scope, busy, status) {
                api.setTestNoticeEnabled(auth, checked)
                testNotice.value = checked
                status.value = si.fenvania.app.tr("Oznaka testnega obdobja je posodobljena.")
            }
        } }
        Checkbox(checked = value, onCheckedChange = onCheckedChange, enabled = enabled)
        Text(tr("Prika\u017ei oznako testnega obdobja"))
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        val value = requireConfirms.value
        val enabled = !busy.value
        val onCheckedChange = remember(scope, api, auth) { { checked: Boolean ->
            task(scope, busy, status) {
                api.setRequireConfirms(auth, checked)
                requireConfirms.value = checked
            }
        } }
        Switch(checked = value, onCheckedChange = onCheckedChange, enabled = enabled)
        Text(tr("Uporabnikom prika\u017ei obe potrditvi Potrjujem"))
    }
}
