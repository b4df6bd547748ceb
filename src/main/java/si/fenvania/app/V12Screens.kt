/*
 * Shared helpers: an HTTP client for media downloads, Gson accessors that tolerate missing keys,
 * and a composable where camera capture and gallery picking both end in the same onPhoto callback.
 * The camera path first creates a cache file and stores its content URI, which the result callback
 * reads once the capture finishes.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

// Media downloads: no redirects, no disk cache, 20 s overall call limit.
internal val mediaClient: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .cache(null)
    .callTimeout(20L, TimeUnit.SECONDS)
    .build()

private val featureMemory1221 = ExpiringCache<String, List<Double>>(8, 180_000L)

/**
 * A missing key or JSON null gives an empty string, false or a new empty array instead of
 * throwing; rows also gives an empty array when the value is not an array.
 */
fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
fun JsonObject.flag(key: String): Boolean = get(key)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
fun JsonObject.rows(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

@Composable
fun PhotoPickerButtons(
    context: Context,
    enabled: Boolean = true,
    onPhoto: (Uri) -> Unit,
) {
    // Saveable so the pending URI survives activity recreation while the camera app is in front;
    // Uri is Parcelable.
    var capturedUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture reports true only when the image was written to the URI passed to launch, so a
    // cancel never calls onPhoto.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) capturedUri?.let(onPhoto)
    }
    // GetContent yields null when the user backs out.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(onPhoto)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // capturedUri must be assigned before launch, because the camera callback reads it rather
        // than receiving a URI.
        OutlinedButton(
            onClick = {
                val directory = File(context.cacheDir, "camera").apply { mkdirs() }
                PhotoCache1221.pruneFiles(context)
                val file = File.createTempFile("photo-", ".jpg", directory)
                capturedUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                camera.launch(capturedUri!!)
            },
            enabled = enabled,
        ) {
            Icon(Icons.Default.AddAPhoto, contentDescription = null)
            Text(tr(" Kamera"))
        }
        OutlinedButton(onClick = { gallery.launch("image/*") }, enabled = enabled) {
            Icon(Icons.Default.Image, contentDescription = null)
            Text(tr(" Galerija"))
        }
    }
    // Emitted outside the Row, so its placement depends on the caller's layout.
    Text(
        tr("Do 4 MB po obdelavi. Ve\u010djo izvorno fotografijo (do 25 MB) aplikacija samodejno zmanj\u0161a."),
        style = MaterialTheme.typography.bodySmall,
    )
}
