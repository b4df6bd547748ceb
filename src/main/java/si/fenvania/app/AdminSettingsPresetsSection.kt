/*
 * Edits the appearance fields of a shared RuntimeSettings draft: theme preset, background preset
 * and custom background image. Each control replaces draft.value with a copy that changes one or
 * two fields, so the other settings stay as they are. The image picker is only launched here.
 * imageBusy and imageStatus are only read here, to show progress and a message.
 */
package si.fenvania.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.AdminSettingsPresetsSection(
    busy: Boolean,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    draft: MutableState<RuntimeSettings>,
    imageBusy: MutableState<Boolean>,
    imageStatus: MutableState<String?>
) {
    // Each pair holds the stored preset value and its label. A radio button is selected when
    // theme_preset equals that value.
    listOf("forest" to "Gozdna zelena", "meadow" to "Travniška zelena", "night" to "Temno zelena").forEach { (value, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = draft.value.theme_preset == value,
                onClick = { draft.value = draft.value.copy(theme_preset = value) },
                enabled = !busy
            )
            Text(tr(label))
        }
    }
    // Background presets work the same way as the theme presets, but read and write
    // background_preset.
    listOf("pond" to "Fotografija ribnika in ribiča", "green" to "Zeleno ozadje", "white" to "Belo ozadje").forEach { (value, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = draft.value.background_preset == value,
                onClick = { draft.value = draft.value.copy(background_preset = value) },
                enabled = !busy
            )
            Text(tr(label))
        }
    }
    OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy && !imageBusy.value) {
        Text(tr("Izberi sliko ozadja"))
    }
    // Reset appears only when a custom image is set. It clears the image and sets the preset back
    // to "pond" in a single copy.
    if (draft.value.background_image.isNotEmpty()) {
        TextButton(
            onClick = { draft.value = draft.value.copy(background_preset = "pond", background_image = "") },
            enabled = !busy
        ) {
            Text(tr("Ponastavi ozadje"))
        }
    }
    Text(
        tr("Shranjena slika ozadja bo vidna vsem prijavljenim uporabnikom. Izberi sliko, za katero imaš pravico objave."),
        style = MaterialTheme.typography.bodySmall
    )
    if (imageBusy.value) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // A null status is shown as empty text.
    Text(tr(imageStatus.value.orEmpty()))
    // Receives the current draft and an empty trailing lambda.
    AppAppearance(draft.value) { }
}
