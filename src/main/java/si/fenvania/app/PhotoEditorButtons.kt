/*
 * Draws the rotate-left, rotate-right and reset buttons, which write straight into the rotation
 * and crop state their caller shares. Rotation is kept as a quarter-turn count in 0..3. Every
 * button also replaces the crop with a fresh PhotoCrop134, so each rotation or reset starts from a
 * default crop.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.PhotoEditorButtons(
    busy: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>,
    turns: MutableIntState,
    crop: MutableState<PhotoCrop134>
) {
    OutlinedButton(
        onClick = {
            turns.intValue = (turns.intValue + 3) % 4
            crop.value = PhotoCrop134()
        },
        enabled = !busy.value && bitmap.value != null
    ) { Text(stringResource(R.string.photo_rotate_left)) }
    OutlinedButton(
        onClick = {
            turns.intValue = (turns.intValue + 1) % 4
            crop.value = PhotoCrop134()
        },
        enabled = !busy.value && bitmap.value != null
    ) { Text(stringResource(R.string.photo_rotate_right)) }
    TextButton(
        onClick = {
            turns.intValue = 0
            crop.value = PhotoCrop134()
        },
        enabled = !busy.value
    ) { Text(stringResource(R.string.photo_reset)) }
}
