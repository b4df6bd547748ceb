/*
 * Renders the Compose screen for one shared body of water. It shows recent catches, the water's
 * photo gallery with an upload form, the public list of fish with their expandable catches, and a
 * form for posting one of the user's own catches to an existing or new fish. The caller passes in
 * every piece of state as a MutableState, so the caller sees each change this screen makes. Each
 * submit runs through task together with scope, busy and status. The actions also receive data and
 * own. Tapping any image stores a pair of path and bucket name in bigPhoto.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * The class implements the composable function type taking PaddingValues, so an instance can be
 * passed wherever such a content lambda is expected.
 */
internal class SharedWaterScreen6(
    private val introduction: @Composable (() -> Unit)?,
    private val service: SupabaseApi,
    private val auth: String?,
    private val catalogUrl: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val bigPhoto: MutableState<Pair<String, String>?>,
    private val data: MutableState<JsonObject?>,
    private val title: String,
    private val busy: MutableState<Boolean>,
    private val photo: MutableState<Uri?>,
    private val status: MutableState<String>,
    private val caption: MutableState<String>,
    private val permission: MutableState<Boolean>,
    private val own: MutableState<List<CatchItem>>,
    private val selected: MutableState<CatchItem?>,
    private val fishId: MutableState<String>,
    private val confirm: MutableState<Boolean>,
    private val fishName: MutableState<String>,
    private val requireConfirms: MutableState<Boolean>,
) : (@Composable ((PaddingValues) -> Unit)) {
    @Composable
    override fun invoke(inner: PaddingValues) {
            // The first padding applies the caller's insets outside the scroll area, and the
            // padding after verticalScroll spaces the content inside it.
            Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                introduction?.invoke()
                // This lambda is remembered with no keys. It stays correct because it only writes
                // into the bigPhoto holder, and recent catches open in the "fish-photos" bucket.
                val fishPhoto: (String) -> Unit = remember { { path: String -> bigPhoto.value = path to "fish-photos" } }
                RecentWater1221(service, auth, catalogUrl, onOpen = fishPhoto)
                HorizontalDivider()
                Text(tr("Fotografije vodnega telesa"), style = MaterialTheme.typography.headlineSmall)
                // When data is null, an empty array is used, so the screen shows the "no photo
                // yet" message instead of failing.
                val photos = data.value?.let { rows(it, "photos") } ?: JsonArray()
                if (photos.size() == 0) Text(tr("Ta voda še čaka na prvo fotografijo."))
                photos.forEach {
                    val row = it.asJsonObject
                    val photoPath = str(row, "photo_path")
                    // An empty caption falls back to the screen title, but only for the image
                    // description. The visible caption below appears only when the stored one is
                    // not blank.
                    val fallbackCaption = str(row, "caption").ifEmpty { title }
                    // Water photos open in the "rd-media" bucket, unlike fish catches. The click
                    // lambda is remembered per row, so each image opens its own path.
                    SharedImage(
                        service,
                        auth,
                        photoPath,
                        description = fallbackCaption,
                        onClick = remember(row) { { bigPhoto.value = str(row, "photo_path") to "rd-media" } },
                    )
                    if (str(row, "caption").isNotBlank()) Text(str(row, "caption"))
                }
                Text(tr("Dodaj fotografijo vode"), style = MaterialTheme.typography.titleLarge)
                // Picking is allowed only while idle and signed in (auth not null). A new pick
                // replaces any earlier photo and sets a status message.
                PhotoPickerButtons(context, !busy.value && auth != null, remember<(Uri) -> Unit> { { uri -> photo.value = uri; status.value = "Fotografija je izbrana." } })
                PreparedPhotoPreview(context, photo.value)
                // Input longer than 180 characters is cut off silently, so a 200-character paste
                // keeps only its first 180.
                OutlinedTextField(caption.value, { caption.value = it.take(180) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text(tr("Krajši opis")) })
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(permission.value, remember<(Boolean) -> Unit> { { value -> permission.value = value } }, enabled = !busy.value)
                    Text(tr("Imam dovoljenje za javno objavo fotografije."))
                }
                // Publishing needs all four conditions at once: not busy, signed in, a photo
                // picked and the permission box ticked.
                AppButton13(onClick = remember<() -> Unit>(scope, context, service, auth, catalogUrl) {
                        { task(scope, busy, status, SubmitPhotoAction(service, auth, catalogUrl, context, photo, caption, status, permission, data, own)) }
                    }, enabled = !busy.value && auth != null && photo.value != null && permission.value) { Text(tr("Objavi fotografijo")) }
                HorizontalDivider()
                Text(tr("Javna evidenca vode"), style = MaterialTheme.typography.headlineSmall)
                Text(tr("Objavljeni so samo izrecno deljeni ulovi. Natančne GPS točke in e-pošta niso javni."), style = MaterialTheme.typography.bodySmall)
                val fish = data.value?.let { rows(it, "fish") } ?: JsonArray()
                if (fish.size() == 0) Text(tr("Na tej vodi še ni javno evidentiranih rib."))
                fish.forEach { rib ->
                    val fishRow = rib.asJsonObject
                    // The expanded flag is keyed by the fish id. If a different fish lands at this
                    // position, the key changes and the row starts collapsed again.
                    var expanded by remember(str(fishRow, "id")) { mutableStateOf(false) }
                    OutlinedButton(onClick = { expanded = !expanded }, Modifier.fillMaxWidth()) {
                            Text(str(fishRow, "name"))
                        }
                    // Catches are composed only for expanded fish, so collapsed rows load no catch
                    // images.
                    if (expanded) rows(fishRow, "catches").forEach { ulov ->
                                val catchRow = ulov.asJsonObject
                                SharedImage(
                                    service,
                                    auth,
                                    str(catchRow, "thumbnail_path").ifBlank { str(catchRow, "photo_path") },
                                    "fish-photos",
                                    str(fishRow, "name"),
                                    onClick = remember(catchRow) { { bigPhoto.value = str(catchRow, "photo_path") to "fish-photos" } },
                                )
                                // The loyalty badge needs the flag and a nickname other than
                                // "Anonimno", so anonymous catches never show it.
                                if (flag(catchRow, "loyalty") && str(catchRow, "nickname") != "Anonimno") LoyaltyBadge1222()
                                // A blank nickname shows as "Ribič", and caught_at is cut to its
                                // first ten characters. For example, a blank nickname with
                                // weight_kg "3.2" reads "Ribič · <first ten chars> · 3.2 kg".
                                Text(str(catchRow, "nickname").ifBlank { "Ribič" } + " · " + str(catchRow, "caught_at").take(10) + " · " + str(catchRow, "weight_kg") + " kg")
                            }
                }
                Text(tr("Objavi svoj ulov"), style = MaterialTheme.typography.titleLarge)
                own.value.forEach { ulov ->
                    TextButton({
                        // Choosing a catch resets the target to a new specimen (empty fishId) and
                        // clears the confirmation. A tick given for one catch therefore never
                        // carries over to another.
                        selected.value = ulov
                        fishId.value = ""
                        confirm.value = false
                    }) { Text(ulov.caught_at.take(10)) }
                }
                selected.value?.let { ulov ->
                    Text(tr("Izbrani ulov") + ": " + ulov.caught_at.take(10))
                    OutlinedTextField(fishName.value, { fishName.value = it.take(120) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text(tr("Ime nove ribe (posamezni primerek)")) })
                    Row(verticalAlignment = Alignment.Top) {
                        // An empty fishId is what marks "new specimen" as selected, so this option
                        // is on whenever no fish id has been picked.
                        RadioButton(
                            fishId.value.isEmpty(),
                            remember<() -> Unit> {
                                {
                                    fishId.value = ""
                                    confirm.value = false
                                }
                            },
                        )
                        Text(tr("Nov posamezni primerek"))

                    }
                    fish.forEach { rib ->
                        val fishRow = rib.asJsonObject
                        Row(verticalAlignment = Alignment.Top) {
                            // Each public fish is an option, checked when its id matches fishId.
                            // Selecting one clears confirm, so the link must be confirmed again
                            // for the new choice.
                            RadioButton(
                                fishId.value == str(fishRow, "id"),
                                remember(fishRow) {
                                    {
                                        fishId.value = str(fishRow, "id")
                                        confirm.value = false
                                    }
                                },
                            )
                            Text(str(fishRow, "name"))
                        }
                    }
                    // The confirmation box appears only when requireConfirms is true. When it is
                    // false, the publish button does not depend on confirm.
                    if (requireConfirms.value) Row(verticalAlignment = Alignment.Top) {
                        Checkbox(confirm.value, remember<(Boolean) -> Unit> { { value -> confirm.value = value } })
                        Text(tr("Potrjujem povezavo z izbranim primerkom."))
                    }
                    // Publishing is enabled while idle and either confirmed or not required to
                    // confirm. The name field and the chosen fish are not checked here.
                    AppButton13(
                            onClick = {
                                task(
                                    scope,
                                    busy,
                                    status,
                                    PublishCatchAction(
                                        service,
                                        auth,
                                        ulov,
                                        fishId,
                                        fishName,
                                        selected,
                                        confirm,
                                        status,
                                        catalogUrl,
                                        data,
                                        own,
                                    ),
                                )
                            },
                            enabled = !busy.value && (confirm.value || !requireConfirms.value),
                        ) { Text(tr("Objavi ulov na vodi")) }
                    // This declining action is gated only on busy, not on auth, and it receives
                    // selected and own just like publishing does.
                    TextButton({ task(scope, busy, status, fishCatchTaskB(service, auth, ulov, status, selected, catalogUrl, data, own)) }, enabled = !busy.value) { Text(tr("Ne povej, če je bil ta ulov na tej vodi")) }
                }
                // The bar shows for the whole time busy is true, which covers every action started
                // through task.
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Status text is translated only when displayed, so code that sets status stores
                // the untranslated Slovenian message.
                if (status.value.isNotBlank()) Text(tr(status.value))
            }
    }
}
