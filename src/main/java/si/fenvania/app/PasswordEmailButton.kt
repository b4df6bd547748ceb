/*
 * Provides one outlined button that, while busy is false, passes a RequestPasswordEmail built from
 * api, auth and status to task together with scope and busy.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun passwordEmailButton1(scope: CoroutineScope, api: SupabaseApi, auth: String, busy: MutableState<Boolean>, status: MutableState<String>): @Composable (ColumnScope.() -> Unit) = {
    val enabled = !busy.value
    val onClick = remember(scope, api, auth) { {
        // A new RequestPasswordEmail is created on each click, but api and auth come from the
        // remembered keys.
        task(scope, busy, status, RequestPasswordEmail(api, auth, status))
    } }
    OutlinedButton(onClick = onClick, enabled = enabled) {
        Text(tr("Po\u0161lji povezavo za ponastavitev gesla"))
    }
}
