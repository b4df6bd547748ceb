package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The nickname field of account settings. savedNickname134 follows the stored value, so the
 * screen counts the field as an unsaved edit only while the two differ.
 */
@Composable
internal fun ColumnScope.nicknameSectionContent(
    scope: CoroutineScope,
    service: SupabaseApi,
    auth: String,
    nickname: MutableState<String>,
    busy: MutableState<Boolean>,
    savedNickname134: MutableState<String>,
    status: MutableState<String>,
) {
    OutlinedTextField(
        value = nickname.value,
        onValueChange = { nickname.value = it },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(tr("Vzdevek")) }
    )
    AppButton13(
        onClick = {
            scope.launch {
                busy.value = true
                try {
                    // saveNickname trims the value and checks it (1–40 characters, no '@');
                    // its message becomes the status when the check fails.
                    service.saveNickname(auth, nickname.value)
                    nickname.value = nickname.value.trim()
                    savedNickname134.value = nickname.value
                    status.value = "Vzdevek je shranjen."
                } catch (e: Exception) {
                    status.value = e.message ?: ""
                } finally {
                    busy.value = false
                }
            }
        },
        enabled = !busy.value && nickname.value != savedNickname134.value
    ) {
        Text(tr("Shrani vzdevek"))
    }
}
