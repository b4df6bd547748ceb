/*
 * Fetches the water record for a catalog URL through one v12 request and keeps the first entry of
 * its photos rows as the cover. Three state holders, keyed on auth and catalog URL, reset together
 * when either changes, and the effect then reruns the request. What is drawn follows from loaded,
 * cover and failed.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlin.collections.firstOrNull

/*
 * Shows the first photo of the selected water from the catalog, a progress bar while it loads,
 * and a placeholder when there is no photo or it could not be loaded.
 */
@Composable
fun SelectedWaterPhoto(service: SupabaseApi, auth: String, catalogUrl: String, title: String, onOpen: () -> Unit) {
    // Keying on the same values as the effect makes a new catalog URL start from a blank, unloaded
    // state instead of showing the previous cover.
    val cover = remember(auth, catalogUrl) { mutableStateOf<JsonObject?>(null) }
    val loaded = remember(auth, catalogUrl) { mutableStateOf(false) }
    val failed = remember(auth, catalogUrl) { mutableStateOf(false) }
    LaunchedEffect(catalogUrl, auth) {
        // Cancellation is rethrown so that leaving composition stops the request. The finally
        // block marks loading as done even on failure, which hides the progress bar.
        try {
            // An empty photos list leaves cover null without setting failed, so the no-photo
            // message appears rather than the error message.
            cover.value =
                service.v12(auth, "water", mapOf("catalog_url" to catalogUrl)).asJsonObject.rows("photos").firstOrNull()?.asJsonObject
        }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { failed.value = true }
        finally { loaded.value = true }
    }
    if (!loaded.value) {LinearProgressIndicator(Modifier.fillMaxWidth())}
    cover.value?.let { SharedImage(service, auth, it.str("photo_path"), description = it.str("caption").ifBlank { title }, onClick = onOpen) }
    if (loaded.value && cover.value == null) Surface(Modifier.fillMaxWidth().heightIn(min = 120.dp), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
        Box(Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
            Text(tr(if (failed.value) "Fotografije trenutno ni mogoče naložiti." else "≈  Fotografija vode še ni na voljo."), style = MaterialTheme.typography.bodySmall)
        }
    }
}
