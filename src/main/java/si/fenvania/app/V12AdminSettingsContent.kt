/*
 * Renders the body of the admin settings screen for one of five tabs picked by tabState: location
 * browsing, publishing an Android release, editing image ads, searching and paging users, and
 * reviewing location suggestions and water photos. Every editable value sits in a MutableState
 * holder supplied by the caller. The composable reads and writes these holders directly and hands
 * the same holders on to saveRelease, saveAd, v12AdminReload, the pager and the per-item card
 * composables. Network work runs through task together with scope, busyState and statusState, and
 * the action buttons and the release and ad inputs here are disabled while busyState is true.
 * Switching which ad is edited goes through leave134, which receives the field updates as a lambda
 * rather than having them applied at once.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Content of the admin settings section; what is shown depends on the selected tab. */
internal class V12AdminSettingsContent(
    private val scope: CoroutineScope,
    private val api: SupabaseApi,
    private val auth: String,
    private val leave134: (() -> Unit) -> Unit,
    private val context: Context,
    private val locationMatches: List<Lake>,
    private val allowedLocationWaters: List<Lake>,
    private val tabState: MutableState<String>,
    private val searchState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val offsetState: MutableIntState,
    private val usersState: MutableState<JsonArray>,
    private val releaseState: MutableState<JsonObject>,
    private val versionState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val minCodeState: MutableState<String>,
    private val apkUrlState: MutableState<String>,
    private val checksumState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val releaseBaseline134State: MutableState<List<String>>,
    private val adminDataState: MutableState<JsonObject>,
    private val adIdState: MutableState<String>,
    private val adPathState: MutableState<String>,
    private val adEnabledState: MutableState<Boolean>,
    private val adUrlState: MutableState<String>,
    private val adLabelState: MutableState<String>,
    private val adPhotoState: MutableState<Uri?>,
    private val adBaseline134State: MutableState<List<String>>,
    private val statusState: MutableState<String>,
    private val reviewCover134: SnapshotStateMap<String, Boolean>,
    private val locationSearchState: MutableState<String>
) {
    // Called as a function on an instance; everything shown depends on the current tabState value,
    // so writing a new tab name recomposes into a different branch.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The branches match exact strings; any other tabState value matches none of them and
        // renders nothing.
        when (this.tabState.value) {
            "Lokacije" -> {
                Text(
                    text = tr("Urejanje lokacij vseh vodnih teles"),
                    style = MaterialTheme.typography.titleLarge
                )
                // This field is not tied to busyState, so it stays editable during a load; this
                // class only stores the text and does no filtering itself.
                OutlinedTextField(
                    value = this.locationSearchState.value,
                    onValueChange = { this.locationSearchState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("Domače ime")) }
                )
                run {
                    // The counts come straight from the constructor lists, e.g. 3 matches out of
                    // 12 allowed waters shows "Prikazano: 3 / 12" followed by the translated unit.
                    Text(text = tr("Prikazano") + ": " + (locationMatches.size) + " / " + (allowedLocationWaters.size) + " " + tr("vodnih teles"))
                    // The empty-result message is suppressed while busy, so an empty list during a
                    // load is not reported as "no hits".
                    if (locationMatches.isEmpty() && !this.busyState.value) {
                        Text(text = tr("Ni zadetkov."))
                    }
                }
            }
            "Izdaja" -> {
                Text(
                    text = tr("Posodobitve Androida"),
                    style = MaterialTheme.typography.titleLarge
                )
                // Release fields are disabled while busy. saveRelease receives the MutableState
                // holders, not copies, so it reads whatever values they hold when it runs; locking
                // the fields keeps those values fixed during the task.
                OutlinedTextField(
                    value = this.versionState.value,
                    onValueChange = { this.versionState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("Prikazna različica")) }
                )
                // Like every release field, this keeps the raw text; nothing here checks that the
                // version code is numeric.
                OutlinedTextField(
                    value = this.codeState.value,
                    onValueChange = { this.codeState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("Koda različice")) }
                )
                // This is the minimum code that the help text below ties to forced updates; it is
                // edited as free text like the others.
                OutlinedTextField(
                    value = this.minCodeState.value,
                    onValueChange = { this.minCodeState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("Najnižja dovoljena koda")) }
                )
                OutlinedTextField(
                    value = this.apkUrlState.value,
                    onValueChange = { this.apkUrlState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("URL APK-ja")) }
                )
                // The checksum is stored exactly as typed, with no format or length check at this
                // point.
                OutlinedTextField(
                    value = this.checksumState.value,
                    onValueChange = { this.checksumState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("SHA-256 potrditev APK-ja")) }
                )
                // Input is cut to its first 3000 characters, so pasting 3500 characters keeps only
                // characters 1–3000.
                OutlinedTextField(
                    value = this.notesState.value,
                    onValueChange = { this.notesState.value = it.take(3000) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("Novosti")) }
                )
                Text(
                    text = tr("Najprej objavi preverjeni podpisani APK. Aplikacije pod najnižjo dovoljeno kodo zahtevajo posodobitev. Različice pred 1.2 tega preverjanja še nimajo.")
                )
                // The button uses the same busy flag that locks the fields, so a second publish
                // cannot be started from here while one is running.
                AppButton13(
                    onClick = {
                        task(this.scope, this.busyState, this.statusState) {
                            // The release baseline is passed along with the fields, so
                            // saveRelease can compare against or update it in the same task
                            // that publishes.
                            saveRelease(api, auth, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, statusState)
                        }
                    },
                    enabled = !this.busyState.value,
                    content = {
                        Text(tr("Objavi izdajo"))
                    }
                )
            }
            "Oglasi" -> {
                // The ad list, the new-ad button, the editor fields and the save button all share
                // one set of ad holders, so only one ad is edited at a time.
                Text(
                    text = tr("Slikovni oglasi"),
                    style = MaterialTheme.typography.titleLarge
                )
                // One button is built for each entry of the "ads" rows in adminDataState; if that
                // data changes, the list recomposes with it.
                val adIterator = rows(this.adminDataState.value, "ads").iterator()
                while (adIterator.hasNext()) {
                    val adElement = adIterator.next()
                    // Gson's asJsonObject throws IllegalStateException if an element is not a JSON
                    // object, so every row is expected to be an object.
                    val ad = (adElement as JsonElement).asJsonObject
                    // The click lambda captures this iteration's ad, so each button loads its own
                    // row. The field updates are wrapped and passed to leave134, which decides
                    // whether and when they run. The baseline snapshot is taken last, after every
                    // holder has been set, so it reflects the loaded ad and not the previous one.
                    OutlinedButton(
                        onClick = {
                            // Loads the chosen ad into the editor
                            val selectAd = {
                                adIdState.value = str(ad, "id")
                                adPathState.value = str(ad, "photo_path")
                                adEnabledState.value = flag(ad, "enabled")
                                adUrlState.value = str(ad, "target_url")
                                adLabelState.value = str(ad, "label")
                                adPhotoState.value = null
                                adBaseline134State.value = adSnapshot134(adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState)
                            }
                            leave134(selectAd)
                        },
                        enabled = !this.busyState.value,
                        content = {
                            AdminActionLabel(ad)
                        }
                    )
                }
                // A new ad starts enabled, with an empty id and path and no picked photo. The
                // baseline is then captured from these blank values in the same lambda, again
                // routed through leave134.
                TextButton(
                    onClick = {
                        // Clears the editor for a new ad
                        val newAd = {
                            adIdState.value = ""
                            adPathState.value = ""
                            adLabelState.value = ""
                            adUrlState.value = ""
                            adPhotoState.value = null
                            adEnabledState.value = true
                            adBaseline134State.value = adSnapshot134(adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState)
                        }
                        leave134(newAd)
                    },
                    enabled = !this.busyState.value,
                    content = { Text(tr("Nov slikovni oglas")) }
                )
                run {
                    // The enabled checkbox writes adEnabledState directly; the value only reaches
                    // the server when the ad is saved.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                        content = {
                            Checkbox(
                                checked = adEnabledState.value,
                                onCheckedChange = { adEnabledState.value = it },
                                enabled = !busyState.value
                            )
                            Text(text = tr("Prikazuj oglas"))
                        }
                    )
                    // A picked photo is only stored as a Uri in adPhotoState, and a status message
                    // is set; nothing is uploaded until saveAd runs.
                    PhotoPickerButtons(
                        context = this.context,
                        enabled = !this.busyState.value,
                        onPhoto = { uri ->
                            this.adPhotoState.value = uri
                            this.statusState.value = "Nova slika oglasa je izbrana."
                        }
                    )
                    // The preview of a newly picked photo is drawn from adPhotoState. Selecting an
                    // ad or starting a new one sets that holder back to null.
                    PreparedPhotoPreview(context = this.context, uri = this.adPhotoState.value)
                    // The stored image is shown only when the ad already has a photo path. A new
                    // ad's empty path skips it, while an existing ad can show both its stored
                    // image and a newly picked one.
                    if (this.adPathState.value.length > 0) {
                        SharedImage(
                            service = api,
                            auth = this.auth,
                            path = this.adPathState.value,
                            description = this.adLabelState.value
                        )
                    }
                }
                // The label is capped at 100 characters and is also passed as the description of
                // the stored image above.
                OutlinedTextField(
                    value = this.adLabelState.value,
                    onValueChange = { this.adLabelState.value = it.take(100) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("Napis")) }
                )
                // The click target is free text with no URL validation at this point.
                OutlinedTextField(
                    value = this.adUrlState.value,
                    onValueChange = { this.adUrlState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !this.busyState.value,
                    label = { Text(tr("Cilj ob kliku")) }
                )
                Text(
                    text = tr("Slika se prikaže kot diskretna pasica, brez prekrivanja zemljevida in obrazcev. Izjeme za posamezne račune določiš v meniju Uporabniki.")
                )
                AppButton13(
                    onClick = {
                        task(this.scope, this.busyState, this.statusState) {
                            // saveAd receives the holders for every tab, not only the ad fields,
                            // together with context and the picked photo Uri, so it can work with
                            // the full admin state in the same task.
                            saveAd(api, auth, adPhotoState, context, adPathState, adIdState, adEnabledState, adUrlState,
                                adLabelState, tabState, searchState, offsetState, usersState,
                                releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState,
                                notesState, releaseBaseline134State, adminDataState, adBaseline134State, statusState)
                        }
                    },
                    enabled = !this.busyState.value,
                    content = {
                        Text(tr("Shrani oglas"))
                    }
                )
            }
            "Uporabniki" -> {
                // The search field has no enabled flag, so it stays editable while busy; only the
                // search button is locked.
                OutlinedTextField(
                    value = this.searchState.value,
                    onValueChange = { this.searchState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("Iskanje")) }
                )
                AppButton13(
                    onClick = {
                        // A new search starts from the first page
                        this.offsetState.intValue = 0
                        task(this.scope, this.busyState, this.statusState) {
                            // offsetState was set to 0 above, before task launches. v12AdminReload
                            // therefore always sees the first page for a new search.
                            v12AdminReload(api, auth, tabState, searchState, offsetState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State)
                        }
                    },
                    enabled = !this.busyState.value,
                    content = {
                        Text(tr("Išči"))
                    }
                )
                // One Card is built per element of usersState, in array order; an empty array
                // shows no cards but still shows the pager.
                val userIterator = this.usersState.value.iterator()
                while (userIterator.hasNext()) {
                    val userElement = userIterator.next()
                    val user = (userElement as JsonElement).asJsonObject
                    // V12AdminUserCardContent is constructed for each user and then invoked with
                    // the Card's ColumnScope, so it draws inside that card's column.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        content = {
                            V12AdminUserCardContent(user, scope, api, auth, busyState, statusState, tabState, searchState, offsetState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State)(this)
                        }
                    )
                }
                // The pager gets offsetState along with the same reload holders, so page changes
                // work on the same offset that a new search sets back to 0.
                ActionRow134(
                    content = {
                        AdminPager(scope, api, auth, busyState, offsetState, tabState, searchState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State, statusState)
                    }
                )
            }
            "Pregled" -> {
                // The review tab shows two independent lists, location suggestions and photos,
                // each read from its own key of adminDataState.
                Text(text = tr("Predlogi lokacij"), style = MaterialTheme.typography.titleLarge)
                // When the "locations" rows are empty, this message is shown and the loop below
                // draws no cards.
                if (rows(this.adminDataState.value, "locations").size() == 0) {
                    Text(text = tr("Ni novih predlogov."))
                }
                // Each suggestion card receives the task function reference, so the card can run
                // its own actions through the same busy and status handling.
                val locationIterator = rows(this.adminDataState.value, "locations").iterator()
                while (locationIterator.hasNext()) {
                    val locationElement = locationIterator.next()
                    val location = (locationElement as JsonElement).asJsonObject
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        content = {
                            V12AdminCardContent(location, scope, api, auth, busyState, tabState, searchState, offsetState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State, statusState, ::task)
                        }
                    )
                }
                run {
                    Text(text = tr("Fotografije vodnih teles"), style = MaterialTheme.typography.titleLarge)
                    // Same empty check as for locations, applied to the "photos" rows.
                    if (rows(this.adminDataState.value, "photos").size() == 0) {
                        Text(text = tr("Ni fotografij za pregled."))
                    }
                }
                val photoIterator = rows(this.adminDataState.value, "photos").iterator()
                while (photoIterator.hasNext()) {
                    val photoElement = photoIterator.next()
                    val photo = (photoElement as JsonElement).asJsonObject
                    // The cover choice is looked up in reviewCover134 by the photo id, and a
                    // missing entry counts as false. Because this is a snapshot map read during
                    // composition, changing an entry recomposes this card.
                    val cover = reviewCover134.get(str(photo, "id")) ?: false
                    // Both the current cover value and the map itself are passed on, so the card
                    // can show the choice and also change it.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        content = {
                            AdminCardContent(photo, api, auth, cover, reviewCover134, busyState, scope, tabState, searchState, offsetState, usersState, releaseState, versionState, codeState, minCodeState, apkUrlState, checksumState, notesState, releaseBaseline134State, adminDataState, adIdState, adPathState, adEnabledState, adUrlState, adLabelState, adPhotoState, adBaseline134State, statusState)
                        }
                    )
                }
            }
        }
    }
}
