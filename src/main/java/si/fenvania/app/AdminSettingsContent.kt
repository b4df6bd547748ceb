/*
 * Builds the administrator settings screen as one scrolling column of titled sections, ending with
 * the app credit. Every section gets the same draft state, so edits made in any section collect in
 * a single RuntimeSettings value until the cache section hands it to onSave. The image flags and
 * status are shared state objects that the image picker path and the presets section both write.
 * Helper content objects are built inline and then invoked with the section's scope; facilities
 * arrives already built.
 */
package si.fenvania.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * busy and status are plain values read when the object is built, so a change only shows once a
 * new instance is composed. The MutableState fields are read during composition and update in
 * place.
 */
internal class AdminSettingsContent(
  private val leave134: (() -> Unit) -> Unit,
  private val onCommunity: () -> Unit,
  private val busy: Boolean,
  private val imageBusy: MutableState<Boolean>,
  private val draft: MutableState<RuntimeSettings>,
  private val picker: ManagedActivityResultLauncher<String, Uri?>,
  private val imageStatus: MutableState<String?>,
  private val status: String,
  private val onSave: (RuntimeSettings) -> Unit,
  private val facilities: AdminFacilitiesSettingsContent,
  private val zipPicker: ManagedActivityResultLauncher<String, Uri?>?,
  private val zipStatus: MutableState<String>
) {
  @Composable
  operator fun invoke(padding: PaddingValues) {
      // The scaffold padding is applied before scrolling, so insets stay outside the scroll area,
      // while the 20 dp padding comes after verticalScroll and scrolls with the content.
      Column(
          modifier = Modifier
              .padding(padding)
              .fillMaxSize()
              .verticalScroll(state = rememberScrollState())
              .padding(all = 20.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
          horizontalAlignment = Alignment.Start
      ) {
          Text(
              text = tr("Skrbnik · admin@mail.example"),
              style = MaterialTheme.typography.labelLarge
          )
          // Each content object is constructed and then called at once with this section's scope,
          // so its controls are laid out inside the section.
          SettingsSection131("Administratorska orodja") {
              // imageBusy is the same state object given to AdminSettingsPresetsSection and
              // AdminSettingsCacheSection, so all three see one image-loading flag.
              AdminSettingsCommunityButtonContent(
                  leave = this@AdminSettingsContent.leave134,
                  onCommunity = this@AdminSettingsContent.onCommunity,
                  busy = this@AdminSettingsContent.busy,
                  imageBusy = this@AdminSettingsContent.imageBusy
              )(this)
              facilities(this)
          }
          SettingsSection131("Navigacija") {
              // Gets the same draft as the sections below, so a change made here is saved together
              // with theirs.
              AdminSettingsCatalogRowContent(
                  busy = this@AdminSettingsContent.busy,
                  draft = this@AdminSettingsContent.draft
              )(this)
          }
          SettingsSection131("Zemljevid") {
              AdminSettingsCheckboxes(
                  draft = this@AdminSettingsContent.draft,
                  busy = this@AdminSettingsContent.busy
              )
          }
          SettingsSection131("Koordinate voda") {
              AdminSettingsRadioButtons(
                  draft = this@AdminSettingsContent.draft,
                  busy = this@AdminSettingsContent.busy
              )
          }
          SettingsSection131("Povezava in baza") {
              AdminSettingsSection(
                  busy = this@AdminSettingsContent.busy,
                  draft = this@AdminSettingsContent.draft
              )
              // Shown only while the app uses the home server, which takes the import.
              zipPicker?.let { picker ->
                  OutlinedButton(onClick = { picker.launch("application/zip") }, enabled = !busy) { Text(tr("Uvozi ZIP na domači strežnik")) }
              }
              // A blank or whitespace-only zipStatus hides the line entirely, so clearing the
              // state to an empty string removes the message.
              if (zipStatus.value.isNotBlank()) Text(tr(zipStatus.value))
          }
          SettingsSection131("Barve in ozadje") {
              AdminSettingsPresetsSection(
                  busy = this@AdminSettingsContent.busy,
                  picker = this@AdminSettingsContent.picker,
                  draft = this@AdminSettingsContent.draft,
                  imageBusy = this@AdminSettingsContent.imageBusy,
                  imageStatus = this@AdminSettingsContent.imageStatus
              )
          }
          // Of the sections built here, only this one receives onSave, so draft edits from the
          // sections above reach it through the shared draft state. imageBusy is passed here as
          // well, so this section can see when an image is still being prepared.
          SettingsSection131("Shranjevanje nastavitev") {
              AdminSettingsCacheSection(
                  busy = this@AdminSettingsContent.busy,
                  status = this@AdminSettingsContent.status,
                  onSave = this@AdminSettingsContent.onSave,
                  draft = this@AdminSettingsContent.draft,
                  imageBusy = this@AdminSettingsContent.imageBusy
              )
          }
          // The credit sits inside the scrolling column, so it appears after the last section and
          // scrolls with the content.
          AppCredit(
              modifier = Modifier.fillMaxWidth()
          )
      }
  }
}
