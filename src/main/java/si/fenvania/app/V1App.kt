/*
 * Holds all sign-in state for the app and picks one screen from it. The screens are the login or
 * registration form, the legal gate, a catch notice, and otherwise V1App19. Login, registration
 * and a restored session all pass the access token to enter. enter loads the runtime settings, the
 * routed Api, the admin flag and the legal state, and sets token last. Logout first checks for
 * unsent journal entries and may show a warning. finishLogout134 then replaces the SupabaseApi and
 * resets the states that enter filled.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's root: the login form while signed out, the legal gate until the terms are accepted,
 * then V1App19. A remembered session is restored at start.
 */
@Composable
fun V1App(context: Context, notificationWater: Pair<String, Long>?) {
    val scope = rememberCoroutineScope()
    val savedSession = remember { RememberedSession(context) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val token = remember { mutableStateOf<String?>(null) }
    // The SupabaseApi in use is itself state. It is replaced by a restored session's service at
    // start and by a fresh instance at logout, so later reads always go through direct.value.
    val direct = remember { mutableStateOf(SupabaseApi().apply { configureLocal(context) }) }
    val api = remember { mutableStateOf<Api?>(null) }
    val settings = remember { mutableStateOf(RuntimeSettings()) }
    val admin = remember { mutableStateOf(false) }
    val legalAccepted = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }
    val showAdmin = remember { mutableStateOf(false) }
    val showV12Admin = remember { mutableStateOf(false) }
    val adminStatus = remember { mutableStateOf("") }
    val logoutBusy134 = remember { mutableStateOf(false) }
    val logoutWarning134 = remember { mutableStateOf(false) }
    // The checkbox starts ticked when savedSession.read() returns something, that is, when a login
    // is already remembered on this device.
    val rememberLogin = remember { mutableStateOf(savedSession.read() != null) }
    val register = remember { mutableStateOf(false) }
    val terms = remember { mutableStateOf(false) }
    val privacy = remember { mutableStateOf(false) }
    val handledCatchNotice = remember { mutableStateOf<Long?>(null) }
    val noticeCatch = remember { mutableStateOf<Int?>(null) }
    // The effect is keyed on notificationWater, so it runs again each time a different
    // notification pair reaches the root.
    LaunchedEffect(notificationWater) { applyNotificationWater(notificationWater, handledCatchNotice, noticeCatch) }

    // What a session brings: the settings that route the Api, the admin flag and the legal state.
    suspend fun enter(access: String) {
        // The Bearer header is built once and used for every call below, while token keeps the
        // bare access string.
        val auth = "Bearer $access"
        settings.value = direct.value.runtimeSettings(auth)
        api.value = direct.value.routed(settings.value)
        admin.value = direct.value.isAdmin(auth)
        legalAccepted.value = direct.value.hasLegalAcceptance(auth)
        NoticeSession1224.activate(direct.value, auth)
        // token is set only after settings, Api, admin and legal state are filled. This way the
        // when below leaves the login form with everything already known, rather than briefly
        // showing the legal gate with legalAccepted still false.
        token.value = access
    }

    // Runs once when the root first composes. When NoticeSession1224.restore returns null, nothing
    // happens and the login form stays. A restored token without access_token makes requireNotNull
    // throw inside the task.
    LaunchedEffect(Unit) {
        task(scope, busy, status) {
            NoticeSession1224.restore(context)?.let { restored ->
                restored.service.configureLocal(context)
                direct.value = restored.service
                email.value = restored.email
                enter(requireNotNull(restored.token.access_token))
            }
        }
    }

    // The lambda is shared by the legal gate and V1App19. Each call hands all the session states
    // to v1AppLogoutSession, which may reset them.
    val logout = {
        v1AppLogoutSession(scope, logoutBusy134, direct, token, context, logoutWarning134, savedSession, email, api,
            password, admin, showAdmin, legalAccepted, status)
    }
    // The app's theme and background from the runtime settings the session loaded.
    AppAppearance(settings.value) {
        // The warning is shown only when v1AppLogoutSession found pending entries. Its confirm
        // button is built by V1AppLogoutButton from the same states.
        if (logoutWarning134.value) {
            AlertDialog(
                onDismissRequest = { logoutWarning134.value = false },
                title = { Text(tr("Neposlani vnosi")) },
                text = { Text(tr("Nekateri vnosi še niso poslani. Ob odjavi ostanejo na tej napravi do naslednje prijave.")) },
                confirmButton = {
                    V1AppLogoutButton(context, savedSession, showAdmin, scope, logoutWarning134, email, direct, token, api, password,
                        admin, legalAccepted, status).Content()
                },
                dismissButton = { TextButton({ logoutWarning134.value = false }) { Text(tr("Prekliči")) } },
            )
        }

        val access = token.value
        // The branches are checked in order. A signed-in user who has not accepted the terms sees
        // the gate even if a catch notice is waiting, and the notice screen comes before V1App19.
        when {
            access == null -> Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(tr(if (register.value) "Registracija" else "Prijava"), style = MaterialTheme.typography.headlineMedium)
                    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("E-pošta")) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("Geslo")) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(rememberLogin.value, { rememberLogin.value = it })
                        Text(tr("Zapomni si prijavo"))
                    }
                    if (register.value) {
                        LegalChecks(terms.value, privacy.value, { terms.value = it }, { privacy.value = it })
                        AppButton13({
                            task(scope, busy, status) {
                                // The remembered login is enabled only when the box is ticked. The
                                // rotation callback stores the trimmed email with each value the
                                // service passes to it.
                                if (rememberLogin.value) savedSession.enable()
                                direct.value.rememberRotation { savedSession.save(email.value.trim(), it) }
                                val created = direct.value.register(Credentials(email.value.trim(), password.value, terms.value, privacy.value))
                                val createdAccess = created.access_token
                                // Registration that returns no access token leaves the user signed
                                // out. The form switches back to login and status asks the user to
                                // confirm the account by email.
                                if (createdAccess == null) {
                                    register.value = false
                                    status.value = tr("Račun je ustvarjen. Potrdi ga s povezavo v e-pošti, nato se prijavi.")
                                } else enter(createdAccess)
                            }
                        }, Modifier.fillMaxWidth(), !busy.value && terms.value && privacy.value) { Text(tr("Ustvari račun")) }
                    } else {
                        AppButton13({
                            task(scope, busy, status) {
                                if (rememberLogin.value) savedSession.enable()
                                direct.value.rememberRotation { savedSession.save(email.value.trim(), it) }
                                // A login response without access_token makes requireNotNull
                                // throw, so enter is never reached and the form stays.
                                enter(requireNotNull(direct.value.login(Credentials(email.value.trim(), password.value)).access_token))
                            }
                        }, Modifier.fillMaxWidth(), !busy.value && email.value.isNotBlank() && password.value.isNotEmpty()) { Text(tr("Prijava")) }
                        TextButton({ scope.launch { V1AppRecoverPassword(busy, direct, email, status).run() } }, enabled = !busy.value && email.value.isNotBlank()) {
                            Text(tr("Pozabljeno geslo"))
                        }
                    }
                    // Switching between login and registration clears status, so a message from
                    // one form is not shown on the other.
                    TextButton({ register.value = !register.value; status.value = "" }, enabled = !busy.value) {
                        Text(tr(if (register.value) "Že imam račun · prijava" else "Nov račun · registracija"))
                    }
                    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (status.value.isNotBlank()) Text(tr(status.value))
                }
            }
            // Accepting runs acceptLegal in a coroutine with the same busy and status. The gate
            // also offers logout.
            !legalAccepted.value -> LegalGate(busy.value, status.value, { scope.launch { acceptLegal(busy, direct, token, legalAccepted, status) } }, logout)
            // The !! holds because this branch is reached only with a non-null noticeCatch.
            // Closing the notice sets it back to null, which falls through to V1App19.
            noticeCatch.value != null -> CatchNoticeScreen1224(direct.value, "Bearer $access", noticeCatch.value!!) { noticeCatch.value = null }
            else -> V1App19(showAccount, showAdmin, showV12Admin, context, scope, email, admin, direct, token, settings, busy, adminStatus, api,
                { showAdmin.value = true }, notificationWater ?: ("" to 0L), savedSession, logoutBusy134, logoutWarning134, password,
                legalAccepted, status)()
        }
    }
}

/**
 * Logs out at once, or first warns when journal rows are still waiting to be sent.
 */
internal fun v1AppLogoutSession(
    scope: CoroutineScope,
    logoutBusy134Delegate: MutableState<Boolean>,
    directDelegate: MutableState<SupabaseApi>,
    tokenDelegate: MutableState<String?>,
    context: Context,
    logoutWarning134Delegate: MutableState<Boolean>,
    savedSession: RememberedSession,
    emailDelegate: MutableState<String>,
    apiDelegate: MutableState<Api?>,
    passwordDelegate: MutableState<String>,
    adminDelegate: MutableState<Boolean>,
    showAdminDelegate: MutableState<Boolean>,
    legalAcceptedDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String>,
) {
    // The busy flag makes a second tap while the check runs return at once instead of starting
    // another check.
    if (logoutBusy134Delegate.value) return
    logoutBusy134Delegate.value = true
    scope.launch {
        // A failed check counts as no pending entries. In that case the session ends without the
        // warning.
        val pending = runCatching { directDelegate.value.pendingEntries("Bearer ${tokenDelegate.value}").isNotEmpty() }.getOrDefault(false)
        logoutBusy134Delegate.value = false
        if (pending) logoutWarning134Delegate.value = true
        else finishLogout134(context, savedSession, scope, emailDelegate, directDelegate, tokenDelegate, apiDelegate, passwordDelegate,
            adminDelegate, showAdminDelegate, legalAcceptedDelegate, statusDelegate)
    }
}

/**
 * Ends the session on the server and here: the remembered login, the workers' session and
 * notices, and every state the session filled.
 */
internal fun finishLogout134(
    context: Context,
    savedSession: RememberedSession,
    scope: CoroutineScope,
    email: MutableState<String>,
    direct: MutableState<SupabaseApi>,
    token: MutableState<String?>,
    api: MutableState<Api?>,
    password: MutableState<String>,
    admin: MutableState<Boolean>,
    showAdmin: MutableState<Boolean>,
    legalAccepted: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // The current service and header are captured before direct and token are replaced below. This
    // lets the coroutine sign out the old session even though the fields already hold the fresh
    // service and null.
    val service = direct.value
    val auth = token.value?.let { "Bearer $it" }
    // The local session records are cleared synchronously. The server sign-out and
    // Notices1224.logout run later in the coroutine, and failures in them are swallowed by
    // runCatching.
    NoticeSession1224.clear()
    savedSession.clear()
    scope.launch {
        auth?.let { runCatching { service.signOut(it) } }
        runCatching { Notices1224.logout(context) }
    }
    // token becomes null, so V1App shows the login form again. email is left as it was, so the
    // form keeps the last address.
    direct.value = SupabaseApi().apply { configureLocal(context) }
    token.value = null
    api.value = null
    password.value = ""
    admin.value = false
    showAdmin.value = false
    legalAccepted.value = false
    status.value = ""
}
