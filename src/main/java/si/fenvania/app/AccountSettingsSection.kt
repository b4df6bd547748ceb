/*
 * Renders a password section inside a column and picks one of two flows by the admin flag. Admins
 * get a single button that calls requestOwnPasswordEmail. Other users type their current, new and
 * repeated passwords and submit them to changePassword. All state lives in MutableState holders
 * owned by the caller, so typed text and the visibility toggle survive recomposition of this
 * section. Both flows set busy before the suspend call and clear it in finally, which disables
 * every field and button while a request runs; the result goes to status.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AccountSettingsSection(
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    admin: Boolean,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    current: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    password: MutableState<String>,
    repeat: MutableState<String>
) {
    // Admins never see the password fields; their flow only uses auth, busy and status.
    if (admin) {
        Text(tr("Sprememba administratorskega gesla je mogoča prek povezave iz e-pošte."))
        AppButton13(
            onClick = {
                scope.launch {
                    busy.value=true
                    try {
                        service.requestOwnPasswordEmail(auth)
                        status.value = "Zahteva za povezavo je sprejeta. Preveri registrirano e-pošto in neželeno pošto; veljajo omejitve ponudnika."
                    } catch (e: Exception) {
                        // A null exception message sets status to an empty string rather than
                        // leaving the previous text shown.
                        status.value = e.message ?: ""
                    } finally {
                        // Clearing busy in finally re-enables the button even when the request
                        // throws.
                        busy.value=false
                    }
                }
            },
            enabled = !busy.value
        ) {
            Text(stringResource(R.string.action_poslji_povezavo))
        }
    } else {
        OutlinedTextField(
            value = current.value,
            onValueChange = { current.value = it },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            label = { Text(stringResource(R.string.label_sedanje_geslo)) }
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            label = { Text(stringResource(R.string.label_novo_geslo)) }
        )
        OutlinedTextField(
            value = repeat.value,
            onValueChange = { repeat.value = it },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            label = { Text(stringResource(R.string.label_ponovi_novo_geslo)) }
        )
        PasswordVisibility134(passwordVisible.value, !busy.value) { passwordVisible.value = it }
        AppButton13(
            onClick = {
                scope.launch {
                    busy.value=true
                    try {
                        // The new password and its repeat are not compared here; all three values
                        // go to the service exactly as typed.
                        service.changePassword(auth, current.value, password.value, repeat.value)
                        // The fields and the visibility toggle are reset only after the call
                        // returns normally; on failure the typed values stay for the user to
                        // correct.
                        current.value = ""
                        password.value = ""
                        repeat.value = ""
                        passwordVisible.value = false
                        status.value =  "Geslo je spremenjeno."
                    } catch (e: Exception) {
                        status.value = e.message ?: ""
                    } finally {
                        busy.value=false
                    }
                }
            },
            enabled = !busy.value
        ) {
            Text(stringResource(R.string.action_spremeni_geslo))
        }
    }
}
