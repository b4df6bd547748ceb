/*
 * Shows a height-capped preview of a picked photo and turns "lat,lon" text into a validated
 * coordinate pair. The preview reads the image through the content resolver, keyed on the URI. The
 * parser first checks the text's shape, then checks the values.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PreparedPhotoPreview(context: Context, uri: Uri?) {
    // The state is keyed on uri, so a new URI resets the preview to empty until its own decode
    // finishes.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    // Decode the picked image off the main thread; a failure leaves the preview empty.
    LaunchedEffect(uri) {
        if (uri != null) try {
            // A null stream or undecodable data yields a null bitmap, and use closes the stream
            // after decoding.
            bitmap.value = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input) } }
        } catch (e: Exception) {
        }
    }
    if (bitmap.value != null) {
        Image(bitmap = bitmap.value!!.asImageBitmap(), contentDescription = "Predogled fotografije", modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit)
    }
}

fun parseCoordinates(value: String): Pair<Double, Double> {
    // The pattern allows an optional sign, an optional decimal part and spaces around the comma.
    // For example, " 46.1 , -14.6 " gives "46.1" and "-14.6".
    val match = Regex("^\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*,\\s*([+-]?\\d+(?:\\.\\d+)?)\\s*$").matchEntire(value) ?: throw IllegalStateException("Vnesi koordinati v obliki 46.178711,14.6210982")
    val lat = match.groupValues[1].toDouble(); val lon = match.groupValues[2].toDouble()
    // A malformed string throws IllegalStateException, while failed validation throws
    // IllegalArgumentException through require.
    require(validateWaterCoordinates134(lat, lon).valid) { "Neveljavna širina ali dolžina" }
    return lat to lon
}
