package si.fenvania.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The own journal's fishing days (Lovni dnevi): the date and the new-day button, the calendar, the
 * status, the undo of a waiting delete and one card per day. A chosen date shows only that day's
 * sessions; a blank one shows all. SessionEditor122 replaces the list while a day is edited, new or
 * copied. onCatch gets the day of a card.
 */
@Composable
fun FishingDays122(service: SupabaseApi, context: Context, auth: String, onCatch: (JsonObject?) -> Unit) {
    val scope = rememberCoroutineScope()
    val selectedDate = remember { mutableStateOf("") }
    val calendar = remember { mutableStateOf(false) }
    val edit = remember { mutableStateOf<JsonObject?>(null) }
    val editing = remember { mutableStateOf(false) }
    val copyTemplate = remember { mutableStateOf<JsonObject?>(null) }
    val deleteJob = remember { mutableStateOf<Job?>(null) }
    val deleteId = remember { mutableStateOf<String?>(null) }
    val sessions = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val waters = remember { mutableStateOf<List<Lake>>(emptyList()) }
    val catches = remember { mutableStateOf<List<CatchItem>>(emptyList()) }
    val status = remember { mutableStateOf("Nalaganje …") }
    LaunchedEffect(auth) { fishingDays122Load(service, auth, sessions, context, waters, catches, status) }
    if (editing.value) {
        // Closing ends a copy too, so the next new day starts empty. A save closes and reloads.
        val close = { editing.value = false; copyTemplate.value = null }
        BackHandler(onBack = close)
        SessionEditor122(service, context, auth, waters.value, edit.value, edit.value?.let { str(it, "session_date") } ?: selectedDate.value, copyTemplate.value, close) {
            close()
            scope.launch { fishingDays122Load(service, auth, sessions, context, waters, catches, status) }
        }
        return
    }
    val shown = sessions.value.filter { selectedDate.value.isBlank() || str(it, "session_date") == selectedDate.value }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FishingDays122DateItem(selectedDate, calendar, edit, editing)(this) }
        // The calendar marks the days that have sessions; "Brez filtra" shows all days again.
        if (calendar.value) item { JournalMonth134(sessions.value) { selectedDate.value = it.orEmpty(); calendar.value = false } }
        item { FishingDays122StatusItem(status, sessions)(this) }
        if (deleteId.value != null) item { FishingDays122DeleteItem(deleteJob, deleteId)(this) }
        items(shown.size, FishingDaysItemKey({ str(it, "id") }, shown), FishingDaysContentType(FishingDaysDefaultKey, shown)) { index ->
            FishingDaysItemContent(shown, scope, service, auth, onCatch, context, waters, catches, copyTemplate, edit, editing, selectedDate, deleteJob, deleteId, sessions, status)(this, index)
        }
    }
}
