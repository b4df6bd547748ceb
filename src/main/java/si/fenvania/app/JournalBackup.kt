/*
 * Turns a fishing journal into two outputs: a paged PDF built from catches and sessions, and a
 * JSON backup that is saved, reloaded and restored from a settings section. The PDF builder shares
 * page, page number and baseline state among small local helpers that open pages lazily and wrap
 * text. The Compose section runs each operation in a coroutine behind one busy flag that disables
 * every button. Loading a file only parses it into a pending backup, and the restore itself runs
 * only after the user confirms in a dialog.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Derives a stable name-based (version 5, SHA-1) UUID from the owner and the catch's id and time.
fun restoredCatchRequestId(owner: String, c: JsonObject): String {
    // An existing client_request_id is parsed and re-emitted in canonical UUID form, and a
    // malformed value makes UUID.fromString throw.
    val existingRequestId = str(c, "client_request_id")
    if (existingRequestId.isNotBlank()) return UUID.fromString(existingRequestId).toString()
    // The owner must be a UUID string, because its 16 bytes act as the namespace.
    val namespace = UUID.fromString(owner)
    val namespaceBytes = ByteBuffer.allocate(16)
        .putLong(namespace.mostSignificantBits)
        .putLong(namespace.leastSignificantBits)
        .array()
    // The name depends only on the catch's id and caught_at, so restoring the same catch for the
    // same owner always yields the same id.
    val name = "rd-backup:${str(c, "id")}:${str(c, "caught_at")}".toByteArray(Charsets.UTF_8)
    val hash = MessageDigest.getInstance("SHA-1").digest(namespaceBytes + name)
    // Keeps the low four bits of byte 6 and sets the high nibble to 0101, marking version 5.
    hash[6] = ((hash[6].toInt() and 0x0F) or 0x50).toByte()
    // Sets the top two bits of byte 8 to 10, the RFC 4122 variant.
    hash[8] = ((hash[8].toInt() and 0x3F) or 0x80).toByte()
    // Only the first 16 of the 20 digest bytes are read, as two big-endian longs.
    val bytes = ByteBuffer.wrap(hash)
    return UUID(bytes.long, bytes.long).toString()
}

/**
 * Renders A4 pages of 595 by 842 points: a summary page, one page per session and one per catch
 * with its photo, then returns the file bytes. It runs on the IO dispatcher because photos are
 * downloaded here.
 */
suspend fun completeJournalPdf(
    service: SupabaseApi,
    auth: String,
    rows: List<CatchItem>,
    sessions: List<JsonObject>,
): ByteArray = withContext(Dispatchers.IO) {
    val document = PdfDocument()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f; color = Color.BLACK }
    var page: PdfDocument.Page? = null
    var pageNumber = 0
    var y = 45f
    // A page must be finished before another is started or the document is written.
    fun closePage() { page?.let(document::finishPage); page = null }
    fun open() {
        closePage()
        pageNumber++
        page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        y = 45f
    }
    fun text(value: String) {
        for (line in value.lines()) {
            val wrappedLine = line
            // A blank line moves the baseline down by 18 points without opening a page.
            if (wrappedLine.isEmpty()) { y += 18f; continue }
            var remaining = wrappedLine
            while (remaining.isNotEmpty()) {
                // Pages open on demand, and again once the baseline passes 805, which keeps a
                // bottom margin.
                if (page == null || y > 805f) open()
                // Fits as many characters as 525 points allow (the page width minus 35-point side
                // margins), and at least one, so an over-wide glyph cannot stall the loop.
                val count = paint.breakText(remaining, true, 525f, null).coerceAtLeast(1)
                page!!.canvas.drawText(remaining.take(count), 35f, y, paint)
                remaining = remaining.drop(count)
                y += 18f
            }
        }
    }
    try {
        open()
        text("Ribiški dnevnik\n${sessions.size} ribolovov · ${rows.size} ulovov\nOsebni rekordi po vrstah")
        // Catches with a null species fall into one group with an empty name, and a dash replaces
        // a maximum when no catch has that value.
        rows.groupBy { it.fish_species.orEmpty() }.forEach { (fishSpecies, catches) ->
            text("$fishSpecies · ${catches.mapNotNull { it.weight_kg }.maxOrNull() ?: "—"} kg · ${catches.mapNotNull { it.length_cm }.maxOrNull() ?: "—"} cm")
        }
        sessions.forEach { session ->
            open()
            // Empty fields still add blank paragraphs between the parts.
            text(listOf(sessionLabel122(session), str(session, "weather_notes"), str(session, "other_details"), str(session, "notes")).joinToString("\n\n"))
        }
        rows.forEach { c ->
            open()
            text(
                "${c.lake}\n${c.caught_at}\n${c.fish_species.orEmpty()} · ${c.weight_kg ?: "—"} kg · ${c.length_cm ?: "—"} cm",
            )
            y += 15f
            // A catch without a photo ends its page after the text.
            val photoPath = c.photo_path ?: return@forEach
            // Below 650 the photo moves to a fresh page, where y starts at 45.
            if (y > 650f) open()
            val bytes = service.privatePhotoBytes(auth, photoPath)
            // An undecodable photo aborts the whole PDF.
            val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IllegalStateException("Fotografije ni mogoče vključiti v PDF.")
            try {
                // Fits the photo within 525 points wide and down to 790, for example 1050x700 at
                // y=120 gives min(0.5, 0.957)=0.5, so 525x350. Smaller images are scaled up.
                val scale = minOf(525f / source.width, (790f - y) / source.height)
                page!!.canvas.drawBitmap(
                    source,
                    null,
                    RectF(35f, y, 35f + source.width * scale, y + source.height * scale),
                    null,
                )
            } finally {
                // Frees the bitmap's memory whether or not drawing succeeds.
                source.recycle()
            }
        }
        // The last page must be finished before writeTo.
        closePage()
        ByteArrayOutputStream().use {
            document.writeTo(it)
            it.toByteArray()
        }
    } finally {
        // Closing runs even when a fetch or decode throws.
        document.close()
    }
}

@Composable
fun JournalBackupTools(service: SupabaseApi, context: Context, auth: String, onRestored: () -> Unit) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var pendingRestore by remember { mutableStateOf<JsonObject?>(null) }
    // A null destination means the user cancelled the picker.
    val saveBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { destination ->
        destination ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                val bytes = service.exportJournalBackup(auth)
                withContext(Dispatchers.IO) {
                    // A null stream becomes an exception whose message is shown as the status.
                    context.contentResolver.openOutputStream(destination)?.use { it.write(bytes) }
                        ?: throw IllegalStateException("Datoteke ni mogoče odpreti.")
                }
                status = "Varnostna kopija s fotografijami je shranjena."
            } catch (e: Exception) { status = e.message ?: "" } finally { busy = false }
        }
    }
    val loadBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { source ->
        source ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                pendingRestore = withContext(Dispatchers.IO) {
                    // readLimited caps the read at 300 MiB.
                    val bytes = context.contentResolver.openInputStream(source)?.use { readLimited(it, 300 * 1024 * 1024) }
                        ?: throw IllegalStateException("Datoteke ni mogoče prebrati.")
                    // JSON that is not an object throws, and the message is shown.
                    JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
                }
            } catch (e: Exception) { status = e.message ?: "" } finally { busy = false }
        }
    }
    SettingsSection131("Varnostno kopiranje in obnovitev") {
        OutlinedButton(onClick = { saveBackup.launch("Ribiski-dnevnik-varnostna-kopija-${today122()}.json") }, enabled = !busy) { Text(tr("Ustvari varnostno kopijo s fotografijami")) }
        OutlinedButton(onClick = { loadBackup.launch(arrayOf("application/json")) }, enabled = !busy) { Text(tr("Obnovi iz varnostne kopije")) }
        if (busy) LinearProgressIndicator()
        if (status.isNotBlank()) Text(tr(status))
    }
    // The dialog stays up while a parsed backup is pending.
    pendingRestore?.let { backup ->
        AlertDialog(
            onDismissRequest = { if (!busy) pendingRestore = null },
            confirmButton = {
                AppButton13(
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                service.restoreJournalBackup(auth, backup)
                                // The backup is cleared only after success, so a failed restore
                                // leaves the dialog open for a retry.
                                pendingRestore = null
                                status = "Obnova je zaključena."
                                // onRestored runs only after a successful restore.
                                onRestored()
                            } catch (e: Exception) { status = e.message ?: "" } finally { busy = false }
                        }
                    },
                    enabled = !busy,
                ) { Text(tr("Obnovi brez podvajanja")) }
            },
            dismissButton = { TextButton(onClick = { pendingRestore = null }, enabled = !busy) { Text(tr("Prekliči")) } },
            title = { Text(tr("Obnovi varnostno kopijo?")) },
            text = { Text(tr("Obstoječi zapisi se ne podvajajo. Ista identiteta in vsebina se preskočita, razlike pa se ločeno prepoznajo v poročilu.")) },
        )
    }
}
