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
    onLogout: (() -> Unit)? = null,
    onClose: () -> Unit
) {
    var showOnboarding by remember { mutableStateOf(false) }
    if (showOnboarding) {
        Onboarding122(auth, mustRead = true, onClose = { showOnboarding = false })
    }
    val scope = rememberCoroutineScope()
    var isAdmin by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmPassword by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // Starts true so back and close stay blocked until the initial load ends; the finally block
    // clears it even when loading fails.
    var busy by remember { mutableStateOf(true) }
    var savedNickname by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Saved across recreation; it is an index into sections, so reordering that list changes which
    // tab a saved value opens.
    var section by rememberSaveable { mutableStateOf(0) }
    val sections = listOf("Videz", "Obvestila", "Profil", "Varnost", "Pomoč")
    // Unsaved changes: edited nickname or any typed password field
    val dirty = nickname != savedNickname || currentPassword.isNotBlank() || newPassword.isNotBlank() || confirmPassword.isNotBlank()
    val exitDecision = exitDecision134(dirty, canLeave = !busy)
    val close: () -> Unit = { exitDecision(onClose) }
    // Back is ignored while busy instead of being passed on, so the screen cannot be left
    // mid-load.
    BackHandler { if (!busy) close() }

    LaunchedEffect(Unit) {
        try {
            // If any call throws, the later fields keep their empty defaults; nickname and
            // savedNickname then both stay "", so the screen does not count as dirty.
            isAdmin = service.isAdmin(auth)
            email = service.accountEmail(auth)
            nickname = service.nickname(auth)
            // Taken after the load so the fetched nickname is not treated as an unsaved edit.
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
        AccountSettingsScreen6(section = section, email = email, onLogout = onLogout, exitDecision = exitDecision, service = service, auth = auth, context = context, isAdmin = isAdmin, onOpenOnboarding = { showOnboarding = true }, scope = scope, nickname = nickname, busy = busy, savedNickname = savedNickname, status = status, currentPassword = currentPassword, confirmDelete = confirmDelete, newPassword = newPassword, confirmPassword = confirmPassword, inner = inner)
    }
}
