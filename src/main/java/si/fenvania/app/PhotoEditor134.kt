/*
 * Turns a photo URI into an edited JPEG: photoCrop134 maps a percentage crop onto the bitmap as it
 * looks after quarter turns, and rotatePhoto134 performs those turns. editPhoto134 reads, decodes,
 * rotates, crops and re-encodes the photo, then writes it to a new file in the cache directory.
 * PhotoEditButton134 opens PhotoEditorDialog134, which loads the bitmap and keeps turns, crop,
 * busy flag and error text in remembered state. It rebuilds a rotated preview whenever the loaded
 * bitmap or the turn count changes, and shares those state holders with
 * PhotoEditorDialog134Content. Bitmaps are recycled when they are replaced or the dialog leaves
 * composition.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

private val editPhotoLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Uredi fotografijo"))
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Zapri"))
}

private val rotateLeftLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Zavrti levo"))
}

private val rotateRightLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Zavrti desno"))
}

private val resetLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Ponastavi"))
}

/**
 * Holds the turn count normalized to 0..3, the size after rotation, and a crop rectangle in pixels
 * of that rotated size.
 */
data class PhotoRect134(
    val turns: Int,
    val rotatedWidth: Int,
    val rotatedHeight: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
)

/** Converts a crop given in percentages to pixels of the rotated bitmap. */
fun photoCrop134(
    width: Int,
    height: Int,
    turns: Int = 0,
    crop: PhotoCrop134 = PhotoCrop134()
): PhotoRect134 {
    /**
     * Any failed require throws IllegalArgumentException before any pixel is touched.
     */
    require(width > 0 && height > 0)
    require(crop.left in 0..99 && crop.top in 0..99)
    require(crop.width in 1..100 && crop.height in 1..100)
    /**
     * Keeping each edge within 100 percent guarantees that x plus the crop size never passes the
     * rotated size.
     */
    require(crop.left + crop.width <= 100 && crop.top + crop.height <= 100)

    /**
     * Maps any integer into 0..3, for example -1 becomes 3 and 5 becomes 1.
     */
    val normalizedTurns = ((turns % 4) + 4) % 4
    /**
     * Odd turns swap the sides: 400x300 with one turn gives 300x400.
     */
    val rotatedWidth = if (normalizedTurns % 2 == 1) height else width
    val rotatedHeight = if (normalizedTurns % 2 == 1) width else height
    /**
     * Uses Long so the product cannot overflow Int, then floors. For a width of 300 and left 10, x
     * is 30.
     */
    val x = (rotatedWidth.toLong() * crop.left / 100L).toInt()
    val y = (rotatedHeight.toLong() * crop.top / 100L).toInt()
    /**
     * The lower bound keeps tiny crops visible: width 50 at 1 percent floors to 0 and becomes 1.
     * The upper bound is at least 1 because x is below rotatedWidth.
     */
    val cropWidth = (rotatedWidth.toLong() * crop.width / 100L)
        .toInt()
        .coerceIn(1, rotatedWidth - x)
    val cropHeight = (rotatedHeight.toLong() * crop.height / 100L)
        .toInt()
        .coerceIn(1, rotatedHeight - y)
    return PhotoRect134(
        turns = normalizedTurns,
        rotatedWidth = rotatedWidth,
        rotatedHeight = rotatedHeight,
        x = x,
        y = y,
        width = cropWidth,
        height = cropHeight
    )
}

private fun rotatePhoto134(bitmap: Bitmap, turns: Int): Bitmap {
    // When the turns normalize to 0, the same instance is returned, so callers must compare
    // identity before recycling.
    val normalized = ((turns % 4) + 4) % 4
    if (normalized == 0) return bitmap
    // Rotates by 90 degrees per normalized turn, and filtering is enabled in createBitmap.
    val matrix = Matrix().apply { postRotate(90f * normalized) }
    return Bitmap.createBitmap(
        bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
    )
}

/** Rotates and crops the source photo and writes a single JPEG at quality 90 to the cache directory. */
fun editPhoto134(
    context: Context,
    source: Uri,
    turns: Int,
    crop: PhotoCrop134
): Uri {
    // use closes the stream even if reading fails. A null stream ends in IllegalStateException
    // with the message shown.
    val raw = context.contentResolver.openInputStream(source)?.use {
        PhotoCodec.compress(it.readLimited(26_214_400))
    } ?: error("Fotografija ni dosegljiva.")
    val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size)
        ?: error("Fotografije ni mogoče pripraviti.")
    var rotated: Bitmap? = null
    var cropped: Bitmap? = null
    try {
        // Takes the unrotated size because photoCrop134 swaps the sides itself, so the rectangle
        // fits the rotated bitmap.
        val rect = photoCrop134(bitmap.width, bitmap.height, turns, crop)
        rotated = rotatePhoto134(bitmap, turns)
        // The identity checks in finally also cover this returning rotated itself.
        cropped = Bitmap.createBitmap(
            rotated,
            rect.x,
            rect.y,
            rect.width,
            rect.height
        )
        val output = ByteArrayOutputStream()
        // check turns a failed encode into IllegalStateException.
        check(cropped.compress(Bitmap.CompressFormat.JPEG, 90, output))
        val encoded = PhotoCodec.compress(output.toByteArray())
        // Either the directory already exists or creating it must succeed.
        val dir = File(context.cacheDir, "rd-edit134").apply { check(isDirectory || mkdirs()) }
        // A random name makes every call write a new file.
        val file = File(dir, "${UUID.randomUUID()}.jpg")
        try {
            file.outputStream().use { it.write(encoded) }
        } catch (error: Exception) {
            // Removes a partly written file before the original exception is passed on.
            file.delete()
            throw error
        }
        return Uri.fromFile(file)
    } finally {
        // Recycles each distinct bitmap exactly once, since rotated can be bitmap and cropped can
        // be rotated. This runs on success and on failure alike.
        if (cropped !== rotated && cropped !== bitmap) cropped?.recycle()
        if (rotated !== bitmap) rotated?.recycle()
        bitmap.recycle()
    }
}

@Composable
fun PhotoEditButton134(
    context: Context,
    uri: Uri?,
    enabled: Boolean,
    onSave: (Uri) -> Unit
) {
    // Keyed on uri, so a new photo starts with the dialog closed.
    var dialog by remember(uri) { mutableStateOf(false) }
    if (uri == null) return
    OutlinedButton(
        onClick = { dialog = true },
        enabled = enabled,
        content = { Text(tr("Uredi")) }
    )
    // Setting dialog to false removes the dialog from composition, which runs its dispose
    // handlers.
    if (dialog) {
        PhotoEditorDialog134(
            context = context,
            uri = uri,
            onClose = { dialog = false },
            onSave = onSave
        )
    }
}

@Composable
private fun PhotoEditorDialog134(
    context: Context,
    uri: Uri,
    onClose: () -> Unit,
    onSave: (Uri) -> Unit
) {
    val scope = rememberCoroutineScope()
    val original = remember { mutableStateOf<Bitmap?>(null) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    val turns = remember { mutableIntStateOf(0) }
    val crop = remember { mutableStateOf(PhotoCrop134()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Loads once per uri. A failure stores its message, or empty text when there is none.
    LaunchedEffect(uri) {
        try {
            original.value = loadPhotoBitmap(context, uri)
        } catch (e: Exception) {
            error.value = e.message.orEmpty()
        }
    }
    // Reruns when the bitmap or the turn count changes. With 0 turns the preview is the original
    // itself.
    LaunchedEffect(original.value, turns.intValue) {
        val source = original.value ?: return@LaunchedEffect
        preview.value = rotatePhoto134(source, turns.intValue)
    }
    // Recycles the loaded bitmap when it is replaced or the dialog closes.
    DisposableEffect(original.value) {
        val current = original.value
        onDispose { current?.recycle() }
    }
    DisposableEffect(preview.value) {
        val current = preview.value
        val source = original.value
        // Skips recycling when the preview is the original, leaving that bitmap to the effect
        // above.
        onDispose { if (current !== source) current?.recycle() }
    }

    // Dismissal is ignored while busy.
    Dialog(
        onDismissRequest = { if (!busy.value) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            shape = MaterialTheme.shapes.large
        ) {
            // Passes the MutableState holders themselves, so the content can read and change them.
            PhotoEditorDialog134Content(scope, context, uri, onSave, onClose, busy, original, preview, turns, crop, error)
        }
    }
}
