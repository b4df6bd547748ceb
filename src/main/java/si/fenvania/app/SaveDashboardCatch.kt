/*
 * A dashboard catch is saved in two steps. dashboardCatchFields turns the form state into an
 * ordered string map. saveDashboardCatch then wraps each value as a text/plain part and posts the
 * parts, with the re-encoded photo, through Api.saveCatch.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The text fields of a catch as SupabaseApi.saveCatchOnce1224Body reads them. Blank optional values
 * are left out; the public fish link travels in the underscore fields that finishCatchLink reads.
 */
internal fun dashboardCatchFields(
    lake: Lake,
    caughtAt: String,
    fishSpecies: String,
    weight: String,
    length: String,
    bait: String,
    method: String,
    lat: String,
    lon: String,
    session: JsonObject?,
    weather: ContextData?,
    selectedManual: ManualSpecimen?,
    chosen: Candidate?,
    publicFishName: String,
    publicFishId: String,
    confirmed: Boolean,
    publishPublic: Boolean,
    publishAnonymous: Boolean,
    shareExactLocation: Boolean,
    requestId: String
): Map<String, String> {
    // The linked map keeps insertion order, so these fields come first and the optional ones
    // follow. Coordinates go through coordinateNumber134 instead of being sent as typed.
    val fields = linkedMapOf(
        "lake_id" to lake.id.toString(),
        "caught_at" to caughtAt,
        "fish_species" to fishSpecies.trim(),
        "latitude" to coordinateNumber134(lat, true).toString(),
        "longitude" to coordinateNumber134(lon, false).toString(),
        "confirmed" to confirmed.toString(),
        "publication_policy" to if (publishPublic) "auto-v1221" else "legacy-private",
        "public_anonymous" to publishAnonymous.toString(),
        "share_exact_location" to shareExactLocation.toString(),
        "client_request_id" to requestId
    )
    // A decimal comma becomes a point, so "2,5" is sent as weight_kg 2.5.
    if (weight.isNotBlank()) fields["weight_kg"] = weight.trim().replace(',', '.')
    if (length.isNotBlank()) fields["length_cm"] = length.trim().replace(',', '.')
    if (bait.isNotBlank()) fields["bait"] = bait.trim()
    if (method.isNotBlank()) fields["fishing_method"] = method.trim()
    // A session with no id, or a blank one, leaves session_id out.
    session?.str("id")?.takeIf { it.isNotBlank() }?.let { fields["session_id"] = it }
    (selectedManual?.id ?: chosen?.specimen_id)?.let { fields["specimen_id"] = it.toString() }
    (selectedManual?.name ?: chosen?.name ?: publicFishName.takeIf { it.isNotBlank() })?.let { fields["fish_name"] = it }
    // Each null weather reading is left out on its own. City and municipality are sent as text.
    weather?.let { w ->
        w.temperature_c?.let { fields["temperature_c"] = it.toString() }
        w.humidity_pct?.let { fields["humidity_pct"] = it.toString() }
        w.pressure_hpa?.let { fields["pressure_hpa"] = it.toString() }
        w.weather_code?.let { fields["weather_code"] = it.toString() }
        w.city?.let { fields["city"] = it }
        w.municipality?.let { fields["municipality"] = it }
    }
    // The underscore fields are added only when there is a public fish id. _public_confirmed
    // repeats the confirmed flag for that link.
    if (publicFishId.isNotBlank()) {
        fields["_public_fish_id"] = publicFishId
        fields["_public_confirmed"] = confirmed.toString()
    }
    return fields
}

/**
 * Sends one catch: the fields as text parts and the photo, re-encoded, as the image part.
 */
internal suspend fun saveDashboardCatch(api: Api, auth: String, context: Context, photo: Uri, fields: Map<String, String>): Map<String, Int> {
    // The photo is read and encoded on the IO dispatcher, so the calling thread is not blocked.
    val image = withContext(Dispatchers.IO) { imagePart(context, photo, true) }
    // Every field, the underscore ones included, becomes a plain-text part. The map Api.saveCatch
    // returns is passed back unchanged.
    return api.saveCatch(auth, fields.mapValues { it.value.toRequestBody("text/plain".toMediaType()) }, image)
}
