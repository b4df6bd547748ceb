/*
 * Draws the account settings screen as a scrollable column: a heading, the account email, one
 * settings block picked by the integer in section, and a status line at the bottom. The class
 * holds the shared MutableState objects and passes them down to the nickname, security and help
 * blocks, so edits made inside a block show up here and in its siblings. Section values 0 to 4
 * each map to one block; any other value shows only the heading, email and status.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Reading the state's value inside a composable subscribes the caller's scope, so a change to
 * email recomposes the line that shows it.
 */
@Composable private fun accountSettingsEmail(email: MutableState<String>): String = email.value

@Composable
private fun accountSettingsSection(section: MutableState<Int>): Int {
    return section.value
}

@Composable
private fun accountSettingsStatus(status: MutableState<String>): String {
    return status.value
}

/**
 * Owns no state of its own. Every MutableState is created by the caller and only read or passed on
 * here, so whoever builds this object keeps the screen state alive.
 */
class AccountSettingsScreenContent(
    private val section: MutableState<Int>,
    private val email: MutableState<String>,
    private val onAdmin: (() -> Unit)?,
    private val leave134: (() -> Unit) -> Unit,
    private val service: SupabaseApi,
    private val auth: String,
    private val context: Context,
    private val admin: MutableState<Boolean>,
    private val hints: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val nickname: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val savedNickname134: MutableState<String>,
    private val status: MutableState<String>,
    private val current: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val repeat: MutableState<String>,
) {
    /**
     * Called like a composable function with the scaffold's padding, and draws the whole screen.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
            // Keyed on the selected section so switching sections starts a fresh composition group
            key(accountSettingsSection(section)) {
                // The outer padding is applied before verticalScroll, so it stays fixed as the
                // screen's inset. The 20.dp padding comes after it, so that margin scrolls with
                // the content.
                Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(tr("Nastavitve računa"), style = MaterialTheme.typography.headlineSmall)
                    Text(accountSettingsEmail(email))
                    // Only one of the five comparisons is true for a given value, for example 2
                    // gives just the nickname block, so blocks never stack.
                    if (accountSettingsSection(section) == 0) SettingsSection131("Videz in jezik", content = appearanceSettingsContent)
                    if (accountSettingsSection(section) == 1) SettingsSection131("Obvestila in lokacija", content = notificationsSettingsContent)
                    if (accountSettingsSection(section) == 4) SettingsSection131("Pomoč in podatki na napravi", content = {
                        helpSectionContent(
                            onAdmin = onAdmin,
                            leave134 = leave134,
                            service = service,
                            auth = auth,
                            context = context,
                            admin = admin,
                            hints = hints,
                        )
                    })
                    // busy and status are the same objects handed to the security block, so a save
                    // here also drives the shared status text at the bottom.
                    if (accountSettingsSection(section) == 2) {
                            SettingsSection131("Vzdevek", content = {
                                nicknameSectionContent(
                                    scope = scope,
                                    service = service,
                                    auth = auth,
                                    nickname = nickname,
                                    busy = busy,
                                    savedNickname134 = savedNickname134,
                                    status = status,
                                )
                            })
                    }
                    // admin is passed as its current value, not as the state. The block only sees
                    // changes when this screen recomposes after admin is read.
                    if (accountSettingsSection(section) == 3) {
                            SettingsSection131("Varnost računa", content = {
                                AccountSettingsSection(
                                    scope = scope,
                                    service = service,
                                    auth = auth,
                                    admin = admin.value,
                                    busy = busy,
                                    status = status,
                                    current = current,
                                    passwordVisible = passwordVisible,
                                    password = password,
                                    repeat = repeat,
                                )
                            })
                    }
                    // This line is always drawn, whichever section is selected, so the last
                    // message set through status stays visible.
                    Text(tr(accountSettingsStatus(status)))
                }
            }
    }
}
