/*
 * Builds the body of a photo editing dialog in Compose, working only on state objects the caller
 * passes in. When a rotated bitmap exists, it is drawn scaled to fit a fixed-height canvas, with
 * the chosen crop shaded around and outlined. A row of buttons gets busy, bitmap, turns and crop,
 * and four sliders then edit the crop's percentages. The apply button launches savePhoto on the
 * caller's scope with source, turns, crop, status and a callback that sets busy.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Keeps no state of its own: every value it reads or writes lives in the MutableState parameters,
 * so the caller owns them and recomposition follows their changes. busy disables closing, the
 * sliders and saving, and a null bitmap also disables the sliders and saving.
 */
@Composable
internal fun PhotoEditorDialog134Content(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    source: Uri,
    onSave: (Uri) -> Unit,
    onClose: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    bitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    rotated: androidx.compose.runtime.MutableState<Bitmap?>,
    turns: androidx.compose.runtime.MutableIntState,
    crop: androidx.compose.runtime.MutableState<PhotoCrop134>,
    status: androidx.compose.runtime.MutableState<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = tr("Uredi fotografijo"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Closing is blocked while busy is true, so the dialog cannot be dismissed while a
            // save is running.
            TextButton(onClick = onClose, enabled = !busy.value) {
                Text(tr("Zapri"))
            }
        }
        Text(
            text = tr("Spremeni se le kopija za ulov. Izvirnik v galeriji ostane nespremenjen."),
            style = MaterialTheme.typography.bodySmall,
        )
        // The preview depends only on rotated, not on bitmap, so it can be hidden while the
        // sliders are still enabled.
        val current = rotated.value
        if (current != null) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .semantics { contentDescription = tr("Izrez fotografije") },
            ) {
                // Fit-inside scaling with centering. For example, a 400×220 px canvas and a
                // 1000×500 bitmap give scale = min(0.4, 0.44) = 0.4, a 400×200 image, offsetX 0
                // and offsetY 10.
                val scale = min(
                    size.width / current.width,
                    size.height / current.height,
                )
                val width = current.width * scale
                val height = current.height * scale
                val offsetX = (size.width - width) / 2f
                val offsetY = (size.height - height) / 2f
                // Sizes are kept at least 1 px so a very small scaled image never rounds to a
                // zero-size destination.
                drawImage(
                    image = current.asImageBitmap(),
                    dstOffset = IntOffset(offsetX.roundToInt(), offsetY.roundToInt()),
                    dstSize = IntSize(
                        width.roundToInt().coerceAtLeast(1),
                        height.roundToInt().coerceAtLeast(1),
                    ),
                )
                // The crop rectangle is multiplied by the same scale as the image, so it is in
                // bitmap pixels of the rotated image and maps onto the preview through scale plus
                // the centering offsets.
                val rect = photoCrop134(current.width, current.height, 0, crop.value)
                val left = offsetX + rect.x * scale
                val top = offsetY + rect.y * scale
                val rectWidth = rect.width * scale
                val rectHeight = rect.height * scale
                // Darken everything outside the crop area, then outline the crop area.
                val shade = Color.Black.copy(alpha = 0.50f)
                // The top and bottom bands span the full image width, while the left and right
                // bands cover only the crop's height, so no area is shaded twice. Each size is
                // clamped at 0 so a crop touching an image edge never yields a negative size.
                drawRect(shade, Offset(offsetX, offsetY), Size(width, (top - offsetY).coerceAtLeast(0f)))
                drawRect(shade, Offset(offsetX, top + rectHeight), Size(width, (offsetY + height - top - rectHeight).coerceAtLeast(0f)))
                drawRect(shade, Offset(offsetX, top), Size((left - offsetX).coerceAtLeast(0f), rectHeight))
                drawRect(shade, Offset(left + rectWidth, top), Size((offsetX + width - left - rectWidth).coerceAtLeast(0f), rectHeight))
                drawRect(Color.White, Offset(left, top), Size(rectWidth, rectHeight), style = Stroke(2.dp.toPx()))
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PhotoEditorButtons(busy, bitmap, turns, crop)
        }
        // The list index chooses which crop field each slider reads and writes: 0 left, 1 top, 2
        // width, 3 height.
        listOf(
            "Levi rob",
            "Zgornji rob",
            "Širina izreza",
            "Višina izreza",
        ).forEachIndexed { index, label ->
            val value = when (index) {
                0 -> crop.value.left
                1 -> crop.value.top
                2 -> crop.value.width
                else -> crop.value.height
            }
            Text("${tr(label)} · $value %")
            // Both ranges hold 100 values with steps = 98, so every position is a whole percent.
            // Left and top go from 0 to 99 so at least 1 % is left for the size.
            Slider(
                value = value.toFloat(),
                onValueChange = { next ->
                    val v = next.roundToInt()
                    val c = crop.value
                    // Percent values; keep the crop within 100 %.
                    crop.value = when (index) {
                        // Moving an edge shrinks the matching size when needed. With width 50,
                        // setting left to 70 gives width min(50, 30) = 30.
                        0 -> c.copy(
                            left = v,
                            width = min(c.width, 100 - v),
                        )

                        1 -> c.copy(
                            top = v,
                            height = min(c.height, 100 - v),
                        )

                        // A size is capped by its edge instead. With left 30, asking for width 80
                        // gives min(80, 70) = 70.
                        2 -> c.copy(
                            width = min(v, 100 - c.left),
                        )

                        else -> c.copy(
                            height = min(v, 100 - c.top),
                        )
                    }
                },
                valueRange = if (index < 2) 0f..99f else 1f..100f,
                steps = 98,
                enabled = !busy.value && bitmap.value != null,
                modifier = Modifier.semantics { contentDescription = tr(label) },
            )
        }
        // The status string goes through tr before display and appears in the error colour only
        // when it is not blank.
        if (status.value.isNotBlank()) {
            Text(tr(status.value), color = MaterialTheme.colorScheme.error)
        }
        AppButton13(
            onClick = {
                scope.launch {
                    // savePhoto gets the turns and crop state, not a bitmap. The trailing lambda
                    // is its only way to change busy.
                    savePhoto(
                        source,
                        turns,
                        crop,
                        context,
                        onSave,
                        onClose,
                        status,
                    ) { busy.value = it }
                }
            },
            enabled = !busy.value && bitmap.value != null,
        ) {
            ApplyButtonLabel(busy)
        }
    }
}
