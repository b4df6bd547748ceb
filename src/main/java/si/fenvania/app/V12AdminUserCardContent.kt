/*
 * Renders an admin card for one user record held as JSON: email, the registration date, whether
 * the email is confirmed, the role, and controls for account actions. Each action (a password
 * reset link, the ads-disabled flag and the nickname-publication flag) goes through task together
 * with the shared busy and status state. While busy is true, the button and both checkboxes are
 * disabled. Apart from the user, scope, service and auth, the many state holders are not read
 * here: they are only forwarded unchanged to setUserAds and allowNickname.
 */
package si.fenvania.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor accepts a nullable user, but composing the card requires one. The remaining
 * constructor parameters are state shared with the rest of the admin screen.
 */
internal class V12AdminUserCardContent(
    private val user: JsonObject?,
    private val scope: CoroutineScope,
    private val service: SupabaseApi,
    private val auth: String,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val tab: MutableState<String>,
    private val search: MutableState<String>,
    private val offset: MutableIntState,
    private val users: MutableState<JsonArray>,
    private val release: MutableState<JsonObject>,
    private val version: MutableState<String>,
    private val code: MutableState<String>,
    private val minCode: MutableState<String>,
    private val apkUrl: MutableState<String>,
    private val checksum: MutableState<String>,
    private val notes: MutableState<String>,
    private val releaseBaseline134: MutableState<List<String>>,
    private val adminData: MutableState<JsonObject>,
    private val adId: MutableState<String>,
    private val adPath: MutableState<String>,
    private val adEnabled: MutableState<Boolean>,
    private val adUrl: MutableState<String>,
    private val adLabel: MutableState<String>,
    private val adPhoto: MutableState<Uri?>,
    private val adBaseline134: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // If the card is composed with a null user, this throws.
            val user = this@V12AdminUserCardContent.user!!
            Text(str(user, "email"))
            // Shows at most the first ten characters of the value, which is the date part when the
            // value is an ISO-8601 timestamp. A shorter value appears whole.
            Text(tr("Registracija: ") + str(user, "created_at").take(10))
            // Only a blank value counts as unconfirmed. Any non-blank text is shown as a confirmed
            // account.
            Text(
                if (str(user, "email_confirmed_at").isBlank()) {
                    "E-po\u0161ta ni potrjena"
                } else {
                    "Potrjen ra\u010dun"
                }
            )
            Text(tr(if (flag(user, "admin")) "Admin" else "Uporabnik"))
            TextButton(
                onClick = {
                    task(scope, busy, status) {
                        // Receives status, so this action can report its outcome through the same
                        // state that task is given.
                        sendPasswordResetLink(service, auth, user, status)
                    }
                },
                enabled = !busy.value,
                content = { Text(tr("Po\u0161lji povezavo za ponastavitev gesla")) },
            )
            // Each toggle runs in the background and then refreshes the admin view state.
            Row {
                // The checked state comes only from the user JSON, and nothing here stores the new
                // value locally. The box therefore shows a change only once the user object it
                // reads is updated.
                Checkbox(
                    checked = flag(user, "ads_disabled"),
                    onCheckedChange = { checked: Boolean ->
                        task(scope, busy, status) {
                            // checked is the requested new value for the ads-disabled flag, not
                            // its current value.
                            setUserAds(
                                service, auth, user, checked,
                                tab, search, offset, users, release, version, code, minCode,
                                apkUrl, checksum, notes, releaseBaseline134, adminData, adId,
                                adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134, status,
                            )
                        }
                    },
                    enabled = !busy.value,
                )
                Text(tr("Brez oglasov"))
            }
            Row {
                // This toggle follows the same pattern as the ads checkbox, with checked passed to
                // allowNickname as the requested value.
                Checkbox(
                    checked = flag(user, "nickname_publication_enabled"),
                    onCheckedChange = { checked: Boolean ->
                        task(scope, busy, status) {
                            allowNickname(
                                service, auth, user, checked,
                                tab, search, offset, users, release, version, code, minCode,
                                apkUrl, checksum, notes, releaseBaseline134, adminData, adId,
                                adPath, adEnabled, adUrl, adLabel, adPhoto, adBaseline134, status,
                            )
                        }
                    },
                    enabled = !busy.value,
                )
                Text(tr("Dovoli javne objave z vzdevkom"))
            }
        }
    }
}
