/*
 * Shows a dialog for editing the ordered photo list of one catch, saving each edit as a draft
 * through SupabaseApi and publishing it in two steps. A LaunchedEffect loads the owner, the stored
 * gallery and the pending entries; the loaded rows and revision then feed every later draft save.
 * Reordering, deleting and adding photos replace rows and call draft, all under the busy flag.
 * Publishing first fetches a preview with a request id, shows it in an AlertDialog, and only the
 * confirm button there sends the revision and that id. The busy and queued flags together gate
 * every editing control.
 */
package si.fenvania.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Saves the current rows and revision as a draft and only then runs next, so the close action
 * happens only after a successful save. On failure next is skipped and the dialog stays open
 * showing the message. busy is raised for the whole call, which disables the dialog's controls
 * meanwhile.
 */
private suspend fun SupabaseApi.closeAndSaveDraft(
    auth: String,
    id: Int,
    next: () -> Unit,
    busy: MutableState<Boolean>,
    rev: MutableState<Long?>,
    rows: MutableState<List<JsonObject>>,
    msg: MutableState<String>,
) {
    busy.value = true
    try {
        galleryDraft134(auth, id, rev.value, rows.value)
        next()
    } catch (e: Exception) {
        // Rethrowing cancellation lets the coroutine stop normally instead of showing a save
        // error, for example when the scope ends with the composition.
        if (e is CancellationException) throw e
        msg.value = "Osnutka ni mogoče shraniti. Ohrani odprt obrazec."
    } finally {
        busy.value = false
    }
}

@Composable
fun CatchGalleryDialog134(
    service: SupabaseApi,
    context: Context,
    auth: String,
    catchId: Int,
    onClose: () -> Unit,
    onSaved: () -> Unit
) {
    // Tied to this composition, so coroutines started from the buttons are cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf(emptyList<JsonObject>()) }
    // Revision sent with each draft and confirm; stays null if the loaded entry has no revision or
    // a JSON null one.
    val rev = remember { mutableStateOf<Long?>(null) }
    val owner = remember { mutableStateOf("") }
    // Starts true so all controls stay disabled until the loading effect clears it in its finally
    // block.
    val busy = remember { mutableStateOf(true) }
    // True when a pending photos entry exists or after a successful publish; it disables editing,
    // adding, discarding and publishing, while the confirm button checks only busy.
    val queued = remember { mutableStateOf(false) }
    // Holds the preview response; while non-null the confirmation AlertDialog is shown.
    val remote = remember { mutableStateOf<JsonObject?>(null) }
    val hasDraft = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // Request id from the last preview, passed to galleryConfirm134 as the client id.
    val request = remember { mutableStateOf<String?>(null) }

    // hasDraft is set before the network call, so even if the save fails, closing still goes
    // through the save path. Clearing request means any edit made after a preview drops that
    // preview's id.
    suspend fun draft() {
        hasDraft.value = true
        request.value = null
        service.galleryDraft134(auth, catchId, rev.value, rows.value)
    }

    fun change(value: List<JsonObject>) {
        // Taps while a save runs or while photos are queued are dropped, not deferred. rows is
        // replaced before the save, so if draft throws, the list keeps the edited order and msg
        // reports the failure.
        if (busy.value || queued.value) return
        scope.launch {
            busy.value = true
            try {
                rows.value = value
                draft()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                msg.value = "Osnutka ni mogoče shraniti. Ohrani odprt obrazec."
            } finally {
                busy.value = false
            }
        }
    }

    // The result is used as the Dialog's dismiss handler; the callback closes at once when no
    // draft exists, otherwise it saves the draft first and passes next on.
    val confirmClose = confirmExit134(
        hasDraft.value,
        true,
        !busy.value,
        { next ->
            if (!hasDraft.value) next()
            else scope.launch { service.closeAndSaveDraft(auth, catchId, next, busy, rev, rows, msg) }
        },
        onClose
    )

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        // GetMultipleContents gives an empty list when the user picks nothing, and then nothing
        // changes.
        if (it.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            busy.value = true
            try {
                // Each URI is read fully into memory and uploaded in order; an unreadable stream
                // or a failed upload throws, aborting the batch before rows is touched.
                val value = it.map { uri ->
                    val bytes = context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
                        ?: error("Fotografije ni mogoče prebrati.")
                    service.uploadPhoto(auth, owner.value, bytes)
                }
                // The new rows are appended after the existing ones before galleryRows134
                // processes the combined list.
                rows.value = galleryRows134(rows.value + value)
                draft()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                msg.value = "Fotografij ni mogoče dodati. Poskusi znova."
            } finally {
                busy.value = false
            }
        }
    }
    // Keyed on auth and catchId, so the gallery reloads when either changes.
    LaunchedEffect(auth, catchId) {
        try {
            owner.value = service.journalOwner134(auth)
            val r = service.media134(auth, "photos", mapOf("id" to catchId)) as JsonObject
            val pending = service.pendingEntries(auth).firstOrNull {
                str(it, "kind") == "photos" &&
                    it["catch_id"]?.asInt == catchId
            }
            val draft = service.pendingEntries(auth).firstOrNull {
                str(it, "kind") == "photo_draft" &&
                    it["catch_id"]?.asInt == catchId
            }
            // Precedence is draft, then pending entry, then server row. If both a photo_draft and
            // a photos entry exist, rows come from the draft, yet queued is still true because
            // pending is non-null.
            val current = draft ?: pending
            (current ?: r).also { row ->
                rows.value = rows(row, "photos").map(JsonElement::getAsJsonObject)
                // An entry's revision comes from "revision", the server row's from "revision134".
                rev.value = (if (current != null) current["revision"]?.takeUnless {
                    it.isJsonNull
                }?.asLong else r["revision134"].asLong)
                hasDraft.value = current != null
                queued.value = pending != null
                if (queued.value) msg.value = "Fotografije čakajo na sinhronizacijo. Najprej ponovi sinhronizacijo v dnevniku."
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The exception text is shown as is; the finally block clears busy whether or not
            // loading succeeded.
            msg.value = e.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
    Dialog(onDismissRequest = confirmClose) {
        Card {
            Column(Modifier.padding(16.dp, 0.dp, 16.dp, 16.dp)) {
                if (msg.value.isNotBlank()) {
                    Text(msg.value)
                    Spacer(Modifier.height(8.dp))
                }
                LazyColumn(
                    Modifier.heightIn(max = 400.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // photo_path is the item key, so each path must be unique within rows. order
                    // is found with indexOf, which compares JsonObject contents.
                    items(rows.value, { str(it, "photo_path") }) { photo ->
                        val order = rows.value.indexOf(photo)
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The photo takes the width the buttons leave.
                            Column(Modifier.weight(1f)) { SharedImage(
                                service,
                                auth,
                                str(photo, "thumbnail_path").ifBlank {
                                    str(photo, "photo_path")
                                },
                                "fish-photos",
                                "Fotografija",
                                true
                            ) }
                            // Moves the photo to the front by identity filter: with [A,B,C],
                            // tapping C gives [C,A,B]. Disabled for the first photo.
                            Text(
                                "Glavna",
                                Modifier.clickable(
                                    !busy.value && !queued.value && order > 0
                                ) {
                                    change(listOf(photo) + rows.value.filter {
                                        it !== photo
                                    })
                                }.padding(8.dp)
                            )
                            // Swaps with the previous photo: with [A,B,C] and order 2, removeAt(2)
                            // returns C and add(1, C) gives [A,C,B].
                            Text(
                                "Gor",
                                Modifier.clickable(
                                    !busy.value && !queued.value && order > 0
                                ) {
                                    change(rows.value.toMutableList().apply {
                                        add(order - 1, removeAt(order))
                                    })
                                }.padding(8.dp)
                            )
                            // Swaps with the next photo: with [A,B,C] and order 0, removeAt(0)
                            // returns A and add(1, A) gives [B,A,C]. Disabled on the last row.
                            Text(
                                "Dol",
                                Modifier.clickable(
                                    !busy.value && !queued.value &&
                                        order < rows.value.lastIndex
                                ) {
                                    change(rows.value.toMutableList().apply {
                                        add(order + 1, removeAt(order))
                                    })
                                }.padding(8.dp)
                            )
                            // Disabled while only one photo remains, so deletion alone never
                            // empties the gallery.
                            Text("Izbriši", Modifier.clickable(
                                !busy.value && !queued.value &&
                                    rows.value.size > 1
                            ) { change(rows.value.filterNot { it === photo }) }.padding(8.dp))
                        }
                    }
                }
                // Enabled only while the list holds fewer than five photos.
                TextButton({ pick.launch("image/*") }, Modifier.fillMaxWidth(), !busy.value && !queued.value && rows.value.size < 5) { Text("Dodaj fotografije") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        {
                            // Discarding removes the stored draft and clears hasDraft before
                            // onSaved; on failure hasDraft stays true, so closing still saves.
                            scope.launch {
                                busy.value = true
                                try {
                                    service.removeGalleryDraft134(auth, catchId)
                                    hasDraft.value = false
                                    onSaved()
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    msg.value =
                                        "Sprememb ni mogoče zavreči. Fotografije ostajajo urejene."
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                        enabled = !busy.value && !queued.value
                    ) {
                        Text("Izhod brez spremembe")
                    }
                    TextButton(
                        {
                            // First publish step: the preview must return a non-blank request_id,
                            // otherwise check throws and no confirmation is shown. request is set
                            // before the check, so a blank id is still stored.
                            scope.launch {
                                busy.value = true
                                try {
                                    val r = service.galleryPreview134(auth, catchId)
                                    request.value = str(r, "request_id")
                                    check(request.value.orEmpty().isNotBlank()) {
                                        "Objave ni mogoče pripraviti."
                                    }
                                    remote.value = r
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    msg.value =
                                        "Objave ni mogoče pripraviti. Osnutek ostaja shranjen."
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                        enabled = !busy.value && !queued.value && rows.value.isNotEmpty()
                    ) {
                        Text("Objavi")
                    }
                }
            }
        }
    }
    // The confirmation lists the photos from the preview response, not the local rows.
    remote.value?.let { r ->
        AlertDialog(
            onDismissRequest = { remote.value = null },
            title = { Text("Potrdi javno galerijo") },
            text = {
                Column(
                    Modifier.heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(tr("Pri naslednjem shranjevanju bo tvoj izbor zamenjal shranjeni vrstni red in naslovnico. Nadaljujem?"))
                    rows(r, "photos").forEach { element ->
                        val photo = element.asJsonObject
                        SharedImage(
                            service,
                            auth,
                            str(photo, "thumbnail_path").ifBlank {
                                str(photo, "photo_path")
                            },
                            "fish-photos",
                            tr("Fotografija"),
                            true
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    {
                        scope.launch {
                            busy.value = true
                            try {
                                // Empty when an edit after the preview cleared request through
                                // draft.
                                val clientId = request.value.orEmpty()
                                // A successful confirm counts as published; if it throws,
                                // galleryState134 is queried and only a null result counts as
                                // published, any other result raises the uncertain-state error.
                                val photos = try {
                                    service.galleryConfirm134(auth, catchId, rev.value, clientId)
                                    true
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    service.galleryState134(auth, catchId) == null
                                }
                                if (!photos) error("Objava je v negotovem stanju.")
                                // After publishing, local state is reset and the draft removed;
                                // queued then locks editing. If removing the draft throws, the
                                // reset fields stay cleared but queued and onSaved are skipped and
                                // the uncertain-state message is shown.
                                rows.value = emptyList()
                                rev.value = null
                                hasDraft.value = false
                                remote.value = null
                                request.value = null
                                service.removeGalleryDraft134(auth, catchId)
                                queued.value = true
                                msg.value = "Objavljeno. Podatki dnevnika se osvežujejo."
                                onSaved()
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e
                                msg.value =
                                    "Objava je v negotovem stanju. Stran združi galerijo."
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value
                ) {
                    Text("Potrdi")
                }
            },
            dismissButton = {
                TextButton({ remote.value = null }) { Text("Prekliči") }
            }
        )
    }
}
