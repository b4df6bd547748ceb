/*
 * Saves the current email, owner and settings to the offline journal profile, reading each state
 * once.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun saveOfflineJournal(context: Context, emailState: MutableState<String>, owner: String, settingsState: MutableState<RuntimeSettings>) {
    OfflineJournalProfile.save(context, emailState.value, owner, settingsState.value)
}
