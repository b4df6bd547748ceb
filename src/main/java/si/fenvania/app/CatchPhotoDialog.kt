/*
 * Fetches a catch photo over HTTPS, decodes it at reduced size and shows it in a full-screen
 * dialog; it also groups catches by lake. CatchPhotoDialog keeps a bitmap and a status text, both
 * keyed on the catch id. Its effect either fills the bitmap or replaces the text with a failure
 * message. CatchPhotoDialogContent reads both and shows the image once it exists, otherwise the
 * text.
 */
package si.fenvania.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client serves every dialog. A 3xx reply is not followed; it fails the isSuccessful check, so
 * the photo is only taken from the URL that was validated.
 */
private val photoClient =
  OkHttpClient.Builder()
    .callTimeout(20, TimeUnit.SECONDS)
    .followRedirects(false)
    .cache(null)
    .build()
/**
 * 4 × 1024 × 1024 = 4,194,304 bytes, passed to readLimited as an Int cap.
 */
private const val MAX_PHOTO_BYTES = 4L * 1024 * 1024
private const val MAX_PHOTO_EDGE_PX = 1600

// Ulov združi po jezeru (po id-ju ali, če ga ni, po imenu); skupine z najtežjim ulovom najprej
fun groupedCatches(items: List<CatchItem>): List<Pair<String, List<CatchItem>>> =
  items
    .groupBy { item -> item.lake_id?.let { "id:$it" } ?: "name:${item.lake}" }
    .map { (key, value) ->
      key to value.sortedWith(
        compareByDescending<CatchItem> { it.weight_kg ?: Double.NEGATIVE_INFINITY }
          .thenByDescending { it.caught_at }
          .thenBy { it.id }
      )
    }
    .sortedWith(
      compareByDescending<Pair<String, List<CatchItem>>> { it.second.first().weight_kg ?: Double.NEGATIVE_INFINITY }
        .thenBy { it.second.first().lake }
    )

/**
 * The state lives here rather than in the content, so the load result survives recomposition; a
 * different item.id restarts the effect and resets both values.
 */
@Composable
fun CatchPhotoDialog(
  api: Api,
  auth: String,
  item: CatchItem,
  service: SupabaseApi? = null,
  onClose: () -> Unit,
) {
  val bitmap = remember(item.id) { mutableStateOf<Bitmap?>(null) }
  val state = remember(item.id) { mutableStateOf("Nalaganje fotografije …") }

  LaunchedEffect(item.id) {
    try {
      // A missing photo path throws here and ends in the failure text below, like any other load
      // error.
      val photoPath = requireNotNull(item.photo_path)
      val url = api.photoUrl(auth, photoPath).toHttpUrl()
      // Only HTTPS URLs without embedded credentials are fetched; anything else fails the same
      // way.
      require(url.isHttps && url.username.isEmpty() && url.password.isEmpty())
      val decoded =
        withContext(Dispatchers.IO) {
          // The blocking execute runs on the IO dispatcher, and use closes the response even when
          // the read throws.
          val bytes = photoClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("Fotografija ni dosegljiva.")
            readLimited(requireNotNull(response.body).byteStream(), MAX_PHOTO_BYTES.toInt())
          }
          // The first pass reads only the dimensions, so the sample size is chosen before any
          // pixels are allocated.
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
          require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Neveljavna fotografija." }
          // Pomanjšaj v potencah števila 2, dokler nobena stranica ne presega meje
          var sample = 1
          // Integer division; for example, 5000×3000 gives 5000 > 1600 at sample 1, 2500 > 1600 at
          // 2, then 1250 and 750 at 4, so sample is 4.
          while (bounds.outWidth / sample > MAX_PHOTO_EDGE_PX || bounds.outHeight / sample > MAX_PHOTO_EDGE_PX) {
            sample *= 2
          }
          // The same Options object is reused, now switched to a full decode at the chosen sample
          // size.
          bounds.apply {
            inJustDecodeBounds = false
            inSampleSize = sample
          }
            .let { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
            ?: error("Fotografije ni mogoče prikazati.")
        }
      bitmap.value = decoded
    } catch (error: CancellationException) {
      // Cancellation is rethrown so that leaving the dialog stops the effect instead of showing
      // the failure text.
      throw error
    } catch (_: Exception) {
      // The bitmap stays null, so the content shows this message in place of the image.
      state.value = "Fotografije ni mogoče prikazati. Zapri in poskusi znova."
    }
  }

  // Turning off the platform width lets the Surface fill the whole screen.
  Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      CatchPhotoDialogContent(item, service, onClose, auth, bitmap, state)
    }
  }
}

/**
 * The photo fills the dialog once decoded; until then, or after a failure, the load text stands in
 * its place. Sharing is offered only with the Supabase service and a stored photo path.
 */
@Composable
private fun CatchPhotoDialogContent(
  item: CatchItem,
  service: SupabaseApi?,
  onClose: () -> Unit,
  auth: String,
  bitmap: MutableState<Bitmap?>,
  state: MutableState<String>,
) {
  Column(Modifier.fillMaxSize().padding(12.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // A blank or missing species falls back to the lake name.
      Text(item.fish_species?.takeIf { it.isNotBlank() } ?: item.lake, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
      // The share action appears only with a service and a non-blank photo path.
      if (service != null) item.photo_path?.takeIf { it.isNotBlank() }?.let { SharePhoto1224(service, auth, it) }
      TextButton(onClick = onClose) { Text(tr("Zapri")) }
    }
    val image = bitmap.value
    if (image != null) {
      Image(image.asImageBitmap(), tr("Fotografija"), Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit)
    } else {
      // The status text is translated when it is shown, so state keeps the untranslated string.
      Text(tr(state.value))
    }
  }
}
