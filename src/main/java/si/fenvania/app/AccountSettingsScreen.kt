/*
 * Shows an account settings screen that loads the user's admin flag, email and nickname once, then
 * passes all of its state to a separate content composable. The state is created here as
 * MutableState holders, so the content composable can both read and change it. Only the selected
 * section survives recreation. Closing through the top button or system back goes through an exit
 * decision that knows whether the nickname or any password field was changed.
 */
package si.fenvania.app

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AccountSettingsScreen(
    service: SupabaseApi,
    auth: String,
    onAdmin: (() -> Unit)? = null,
    onClose: () -> Unit
) {
    // While this flag is set, the forced onboarding is composed in addition to the scaffold, and
    // its close callback clears the flag.
    val showOnboardingState = remember { mutableStateOf(false) }
    var showOnboarding by showOnboardingState
    if (showOnboarding) {
        Onboarding122(auth, force = true, onClose = { showOnboarding = false })
    }
    val scope = rememberCoroutineScope()
    val isAdminState = remember { mutableStateOf(false) }
    var isAdmin by isAdminState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    val currentPasswordState = remember { mutableStateOf("") }
    var currentPassword by currentPasswordState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // Starts true, so back presses are ignored and the exit decision is disabled until the initial
    // load ends.
    val busyState = remember { mutableStateOf(true) }
    var busy by busyState
    val savedNicknameState = remember { mutableStateOf("") }
    var savedNickname by savedNicknameState
    val context = LocalContext.current

    // Only the section index uses rememberSaveable; every other field resets on recreation and is
    // loaded again by the effect below.
    val sectionState = rememberSaveable { mutableStateOf(0) }
    var section by sectionState
    val sections = listOf("Videz", "Obvestila", "Profil", "Varnost", "Pomoč")
    // Unsaved changes: edited nickname or any typed password field
    val dirty = nickname != savedNickname || currentPassword.isNotBlank() || newPassword.isNotBlank() || confirmPassword.isNotBlank()
    val exitDecision = exitDecision134(dirty, enabled = !busy)
    val close: () -> Unit = { exitDecision(onClose) }
    // While busy, a back press is consumed and does nothing, so it neither closes the screen nor
    // reaches the default back handling.
    BackHandler { if (!busy) close() }

    // The keys are constant, so this runs once when the screen enters composition. The calls run
    // in order, so one failing call skips the ones after it. Its message, or an empty string,
    // becomes the status, and busy is cleared in every case.
    LaunchedEffect(Unit) {
        try {
            isAdmin = service.isAdmin(auth)
            email = service.accountEmail(auth)
            nickname = service.nickname(auth)
            // Copying the loaded nickname makes dirty false right after loading.
            savedNickname = nickname
        } catch (e: Exception) {
            status = e.message ?: ""
        } finally {
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TextButton(onClick = close) {
                Text("‹ Račun", color = MaterialTheme.colorScheme.primary)
            }
        },
        bottomBar = {
            ScrollableTabRow(selectedTabIndex = section, edgePadding = 8.dp) {
                // Each tab's index is its position in sections, so section stays between 0 and 4.
                sections.forEachIndexed { index, label ->
                    Tab(
                        selected = section == index,
                        onClick = { section = index },
                        text = { Text(label) }
                    )
                }
            }
        }
    ) { inner ->
        AccountSettingsScreenContent(sectionState, emailState, onAdmin, exitDecision, service, auth, context, isAdminState, showOnboardingState, scope, nicknameState, busyState, savedNicknameState, statusState, currentPasswordState, confirmDeleteState, newPasswordState, confirmPasswordState)(inner)
    }
}
