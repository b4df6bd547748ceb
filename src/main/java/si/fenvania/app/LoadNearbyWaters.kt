/*
 * Looks up named lakes, ponds and reservoirs around a map point from the public Overpass API and
 * turns the JSON into a list of MapWater. A raw response is stored in WaterDiskCache under a hash
 * of the query text and is reused when the same query repeats. reloadWaters runs the lookup for
 * the map centre and writes the outcome into Compose state. It sets busy first, then replaces
 * waters and status, and clears busy in finally.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

private val waterClient = OkHttpClient.Builder().callTimeout(40, TimeUnit.SECONDS).build()

private suspend fun nearbyWaters(point: GeoPoint, context: Context): List<MapWater> = withContext(Dispatchers.IO) {
    // A point outside this box throws, and reloadWaters shows the message as the status.
    if (point.latitude !in 45.4..46.95 || point.longitude !in 13.35..16.65) {
        throw IllegalArgumentException("Premakni zemljevid nad Slovenijo.")
    }
    // The search window is ±0.12° latitude and ±0.18° longitude, clipped to the box. For example,
    // latitude 46.9 gives south 46.78 and north min(46.95, 47.02) = 46.95.
    val south = maxOf(45.4, point.latitude - 0.12); val north = minOf(46.95, point.latitude + 0.12)
    val west = maxOf(13.35, point.longitude - 0.18); val east = minOf(16.65, point.longitude + 0.18)
    val bounds = "$south,$west,$north,$east"
    val query = "[out:json][timeout:25];" +
        "(nwr[\"natural\"=\"water\"][\"water\"~\"^(lake|pond|reservoir)$\"][\"name\"]($bounds);" +
        "nwr[\"landuse\"=\"reservoir\"][\"name\"]($bounds););out center tags;"
    // Identical bounds produce identical query text and therefore the same key, so revisiting a
    // point reuses the cached text.
    val key = query.hashCode()
    // Only a null from the cache falls through to the network request.
    val responseText = WaterDiskCache.read(context.cacheDir, key) ?: run {
        val response = waterClient.newCall(
            Request.Builder().url("https://overpass-api.de/api/interpreter")
                .header("User-Agent", "si.fenvania.app/1.1")
                .post(FormBody.Builder().add("data", query).build()).build()
        ).execute()
        // use closes the response even when one of the checks throws.
        response.use {
            if (!it.isSuccessful) throw IllegalStateException("Vir voda trenutno ni dosegljiv (${it.code}). Poskusi pozneje ali izberi točko ročno.")
            String(readLimited(it.body?.byteStream() ?: throw IllegalStateException("Prazen odgovor vira voda"), 4194304), Charsets.UTF_8)
        }.also {
            // Overpass reports incomplete or timed-out runs in "remark". Throwing before write
            // keeps partial results out of the cache.
            if (JSONObject(it).has("remark")) throw IllegalStateException("Iskanje ni bilo popolno. Približaj zemljevid in poskusi pozneje.")
            WaterDiskCache.write(context.cacheDir, key, it)
        }
    }
    val elements = JSONObject(responseText).getJSONArray("elements")
    (0 until elements.length()).mapNotNull { index ->
        val item = elements.getJSONObject(index)
        // Elements with no tags, or with a name that is blank after trimming, are dropped.
        val tags = item.optJSONObject("tags") ?: return@mapNotNull null
        val name = tags.optString("name", "").trim()
        if (name.isEmpty()) return@mapNotNull null
        // Ways and relations carry "center" because of "out center". Nodes keep lat and lon on the
        // element itself.
        val center = item.optJSONObject("center") ?: item
        val lat = center.optDouble("lat", Double.NaN); val lon = center.optDouble("lon", Double.NaN)
        if (!lat.isFinite() || !lon.isFinite()) return@mapNotNull null
        // The id looks like "way/123". The union can return one element matching both filters, so
        // distinctBy removes repeats before take keeps at most 300.
        MapWater("${item.getString("type")}/${item.getLong("id")}", name, lat, lon)
    }.distinctBy { it.id }.take(300)
}

// "Find waters": the named waters around the centre of the map replace the listed ones.
internal suspend fun reloadWaters(map: RetainedMapView, context: Context, busy: MutableState<Boolean>, waters: MutableState<List<MapWater>>, status: MutableState<String>) {
    busy.value = true
    try {
        val center = map.mapCenter
        waters.value = nearbyWaters(GeoPoint(center.latitude, center.longitude), context)
        // On failure, waters keeps its previous list and only status changes.
        status.value = trf134("Najdenih voda: {count}.", "count" to waters.value.size)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a status message, and finally still
        // clears busy.
        throw e
    } catch (e: Exception) {
        status.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
