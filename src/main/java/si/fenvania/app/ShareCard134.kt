/*
 * Builds a shareable image card for a catch record and shows a dialog for making it. The record's
 * JSON fields become a data object, then a list of labelled text lines limited to the chosen
 * fields. These lines are drawn with the photo onto a fixed 1200×1500 bitmap, which can be saved
 * as a JPEG in a cache folder that is cleaned on each save. The Compose entry shows a button only
 * when the record has a photo path. The dialog keeps the selected fields, photo bytes, preview,
 * busy flag and message in state holders that it shares with ShareCardActionRow134.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Weight and length are null when the JSON key is missing or holds JSON null; the text fields come
 * straight from str.
 */
internal data class ShareCardData134(
    val species: String,
    val weight: Double?,
    val length: Double?,
    val date: String,
    val water: String,
)

/**
 * This order sets both the order of the card lines and the order of the dialog's checkboxes, and
 * each key must match a key used by addField.
 */
internal val shareCardFields134 = listOf("species", "weight", "length", "date", "water")

/**
 * A weight or length that is present and not null but is not a number makes Gson's asDouble throw,
 * so this call can fail on malformed records.
 */
internal fun shareCardData134(c: JsonObject): ShareCardData134 =
    ShareCardData134(
        species = str(c, "fish_species"),
        weight = c.get("weight_kg")?.takeIf { !it.isJsonNull }?.asDouble,
        length = c.get("length_cm")?.takeIf { !it.isJsonNull }?.asDouble,
        date = str(c, "caught_at"),
        water = str(c, "lake_name"),
    )

/**
 * The translate function is applied to labels only, never to values. The dialog calls this with a
 * single key to find out whether that field would produce a line.
 */
internal fun shareCardLines134(
    c: ShareCardData134,
    fields: Set<String> = shareCardFields134.toSet(),
    translate: (String) -> String = { it },
): List<String> = buildList {
    fun addField(key: String, label: String, value: String) {
        // A field that is selected but has a blank value adds no line, so the output can be
        // shorter than the selection.
        if (key in fields && value.isNotBlank()) add("${translate(label)}: $value")
    }

    // Control characters are replaced so a field cannot break the card layout.
    fun clean(value: String) = Regex("[\\x00-\\x1F\\x7F]").replace(value, " ").trim().take(120)

    // Returns "" for zero, negative, NaN or infinite values, which hides the field. For example,
    // 2.50 becomes "2,5", and 100.0 becomes "100" instead of "1E+2" because toPlainString is used.
    fun number(value: Double?): String {
        if (value == null || !value.isFinite() || value <= 0.0) return ""
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().replace('.', ',')
    }

    addField("species", "Vrsta ribe", clean(c.species))
    addField("weight", "Teža (kg)", number(c.weight))
    addField("length", "Dolžina (cm)", number(c.length))
    addField(
        "date",
        "Datum",
        runCatching {
            // Instant.parse needs an ISO instant with an offset or Z; anything else throws,
            // runCatching turns it into "", and no date line appears. The instant is shown as a
            // Ljubljana local date, so a late UTC time can show as the next day.
            DateTimeFormatter.ofPattern("d. M. uuuu")
                .withZone(ZoneId.of("Europe/Ljubljana"))
                .format(Instant.parse(c.date))
        }.getOrDefault(""),
    )
    addField("water", "Voda", clean(c.water))
}

/**
 * A null decode raises an error before the output bitmap exists. The caller owns the returned
 * bitmap and must recycle it.
 */
internal fun shareCardBitmap134(bytes: ByteArray, lines: List<String>): Bitmap {
    val jpeg = PhotoCodec.compress(bytes)
    val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: error("Fotografije ni mogoče prikazati.")
    // The dialog preview uses this same 1200:1500 ratio to size its image.
    val output = Bitmap.createBitmap(1200, 1500, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(output)
        canvas.drawColor(Color.rgb(24, 60, 43))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.color = Color.rgb(244, 242, 232)
        paint.textSize = 52f
        paint.isFakeBoldText = true
        canvas.drawText("Ribiški dnevnik", 48f, 84f, paint)
        // The rectangle is filled in the text colour and acts as the frame behind a photo that
        // does not fill it.
        canvas.drawRect(48f, 132f, 1152f, 1012f, paint)
        val frameWidth = 1104f
        val frameHeight = 880f
        // The photo is fitted inside the frame and centred. A 4000×3000 photo gives min(0.276,
        // 0.293) = 0.276, so it is drawn 1104×828 with its top at 132 + 26 = 158.
        val scale = minOf(frameWidth / photo.width, frameHeight / photo.height)
        val width = photo.width * scale
        val height = photo.height * scale
        val left = 48f + (frameWidth - width) / 2f
        val top = 132f + (frameHeight - height) / 2f
        canvas.drawBitmap(photo, null, RectF(left, top, left + width, top + height), paint)
        paint.textSize = 38f
        paint.isFakeBoldText = false
        // Only the first five lines are drawn, with baselines from 1080 to 1384, so they stay
        // above the footer at 1460.
        lines.take(5).forEachIndexed { index, line ->
            var fitted = line
            // Each pass removes two characters and adds one ellipsis, a net loss of one per pass,
            // until the line fits 1104 px or only one character is left.
            while (fitted.length > 1 && paint.measureText(fitted) > 1104f) fitted = "${fitted.dropLast(2)}…"
            canvas.drawText(fitted, 48f, 1080f + index * 76f, paint)
        }
        paint.textSize = 24f
        canvas.drawText("catchlog.example", 48f, 1460f, paint)
    } catch (error: Throwable) {
        output.recycle()
        throw error
    } finally {
        photo.recycle()
    }
    return output
}

internal fun saveShareCard134(context: Context, bitmap: Bitmap): File {
    val directory = File(context.cacheDir, "rd-share1224").apply { mkdirs() }
    // Files older than 24 hours are deleted before writing. listFiles returns null if the folder
    // cannot be listed, and then no cleanup happens.
    directory.listFiles()
        ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
        ?.forEach { it.delete() }
    // A random name keeps cards made one after another from overwriting each other.
    val file = File(directory, "card-${UUID.randomUUID()}.jpg")
    return try {
        file.outputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output))
        }
        // Keep the share cache at no more than 16 MiB.
        DiskCache1224.prune(directory, 16L * 1024 * 1024)
        file
    } catch (error: Throwable) {
        file.delete()
        throw error
    }
}

@Composable
internal fun ShareCardEntry134(
    service: SupabaseApi,
    auth: String,
    c: JsonObject,
) {
    // Keying on the record id resets the dialog to closed when a different record is shown. The
    // remember call runs before the early return.
    var open by remember(str(c, "id")) { mutableStateOf(false) }
    if (str(c, "photo_path").isBlank()) return
    TextButton(onClick = { open = true }) { Text(tr("Ustvari kartico za souporabo")) }
    if (open) {
        val data = shareCardData134(c)
        // Remembering the lambda per service, auth and record gives the dialog the same loader
        // across recompositions.
        val loadPhoto = remember(service, auth, c) {
            suspend { sharePhotoBytes1224(service, auth, str(c, "photo_path"), "fish-photos") }
        }
        ShareCardDialog134(data, loadPhoto, onClose = { open = false })
    }
}

@Composable
internal fun ShareCardDialog134(
    data: ShareCardData134,
    loadPhoto: suspend () -> ByteArray,
    onClose: () -> Unit,
    onShare: ((File) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as states, so the action row changes the same values.
    val selectedState = remember { mutableStateOf(shareCardFields134.toSet()) }
    var selected by selectedState
    // This state is not read here; it is handed only to the action row.
    val photoState = remember { mutableStateOf<ByteArray?>(null) }
    val previewState = remember { mutableStateOf<Bitmap?>(null) }
    val preview by previewState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val messageState = remember { mutableStateOf("") }
    val message by messageState
    // Recycle a preview once it is replaced or the dialog leaves the composition.
    val shown = preview
    // Keyed on the current preview, so when the preview changes, the effect for the previous value
    // is disposed and that bitmap is recycled.
    DisposableEffect(shown) {
        onDispose { shown?.recycle() }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxWidth().padding(12.dp)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(18.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Ustvari kartico", style = MaterialTheme.typography.titleMedium)
                Text(tr("Izberite vsebino in fotografijo, ki jo boste delili. Fotografija bo prekrita s kartico."))
                // Any key other than the first four is labelled "Voda".
                shareCardFields134.forEach { key ->
                    val label = when (key) {
                        "species" -> "Vrsta ribe"
                        "weight" -> "Teža"
                        "length" -> "Dolžina"
                        "date" -> "Datum"
                        else -> "Voda"
                    }
                    // A field can be chosen only if it would produce a line on its own. A key can
                    // stay in selected and still show as unchecked and disabled when its value is
                    // empty.
                    val canInclude = shareCardLines134(data, setOf(key)).isNotEmpty()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = key in selected && canInclude,
                            enabled = canInclude && !busy,
                            onCheckedChange = { checked -> selected = if (checked) selected + key else selected - key },
                        )
                        Text(if (canInclude) label else "$label — ni podatka")
                    }
                }
                preview?.let {
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Height follows width at the card's 1200:1500 ratio, so a width of 320 dp
                        // gives 400 dp.
                        val height = maxWidth * 1500 / 1200
                        Image(
                            it.asImageBitmap(),
                            contentDescription = "Predogled fotografske kartice za souporabo",
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(height)
                                .clipToBounds()
                                .testTag("share-card-preview"),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
                // The action row receives the same state holders, so its writes to busy, preview,
                // message, photo and selection show up in this dialog. A new instance is built on
                // each recomposition.
                ActionRow134 { with(ShareCardActionRow134(scope, loadPhoto, data, context, onShare, onClose, busyState, previewState, messageState, photoState, selectedState)) { invoke() } }
            }
        }
    }
}
