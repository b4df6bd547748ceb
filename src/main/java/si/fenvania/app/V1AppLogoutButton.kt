/*
 * Renders a logout text button whose label goes through tr. A click first clears the
 * logout-warning flag, then hands the remembered session, coroutine scope and all account-related
 * state holders to finishLogout134. The class keeps no state of its own: every value lives in
 * MutableState holders owned by the caller, so any changes made during logout reach the rest of
 * the UI through those shared holders.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor parameter is a reference to caller-owned state, and this instance only wires
 * them into the click handler.
 */
class V1AppLogoutButton(
    private val context: Context,
    private val savedSession: RememberedSession,
    private val showAdmin: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val logoutWarning134: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val direct: MutableState<SupabaseApi>,
    private val token: MutableState<String?>,
    private val api: MutableState<Api?>,
    private val password: MutableState<String>,
    private val admin: MutableState<Boolean>,
    private val legalAccepted: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The warning flag is set to false before finishLogout134 runs, so the warning is already
        // dismissed even if that call throws.
        TextButton(
            onClick = {
                logoutWarning134.value = false
                finishLogout134(
                    context,
                    savedSession,
                    scope,
                    email,
                    direct,
                    token,
                    api,
                    password,
                    admin,
                    showAdmin,
                    legalAccepted,
                    status,
                )
            },
        ) { Text(tr("Odjava")) }
    }
}
