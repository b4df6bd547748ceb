/*
 * Shows a water's published rules, active notice, elevation, latest hydrology reading and
 * source-link status, and validates each piece of JSON before it is displayed. The top-level
 * helpers turn raw catalog JSON into a single row, a rules-period label, an active notice or a
 * yes/no on a measurement. WaterSources134 reads the precomputed w.sourceInfo134 and loads
 * measurements in an effect keyed on w.sourceUrl and a reload counter. Link status is fetched only
 * when the user taps the button. All local state is keyed on w.sourceUrl, so it resets when a
 * different water is shown.
 */
package si.fenvania.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Gives null when the text does not parse or has no "rows", and also when no row or more than one
 * row matches both catalog_url and manager, because singleOrNull rejects duplicates.
 */
internal fun sourceInfo134(text: String, url: String, manager: String): JsonObject? =
    runCatching { JsonParser.parseString(text).asJsonObject.getAsJsonArray("rows").map { it.asJsonObject }.filter { str(it,"catalog_url")==url && str(it,"manager")==manager }.singleOrNull() }.getOrNull()

internal fun ruleValidity134(r: JsonObject?, now: Instant = Instant.now()): String {
    // An unparseable valid_until makes the result "unknown", and so does a valid_from that is
    // present but unparseable; a blank valid_from just means there is no start bound.
    if (r == null || !waterSource134(str(r,"url"))) return "unknown"
    val until = runCatching { Instant.parse(str(r,"valid_until")) }.getOrNull() ?: return "unknown"
    val from = str(r,"valid_from").takeIf(String::isNotBlank)?.let { runCatching { Instant.parse(it) }.getOrNull() ?: return "unknown" }
    // A valid_until exactly equal to now already counts as "expired". The composable shows no
    // message for "dated".
    return when { !until.isAfter(now) -> "expired"; from?.isAfter(now)==true -> "future"; else -> "dated" }
}

internal fun activeNotice134(n: JsonObject?, now: Instant = Instant.now()): JsonObject? = runCatching {
    // The check fails when require is false or when Instant.parse throws, and runCatching turns
    // both into null. A notice is active only if starts_at ≤ now < ends_at and checked_at is not
    // in the future.
    require(n!=null && waterSource134(str(n,"url")) && str(n,"message").isNotBlank() && !Instant.parse(str(n,"checked_at")).isAfter(now) && !Instant.parse(str(n,"starts_at")).isAfter(now) && Instant.parse(str(n,"ends_at")).isAfter(now))
    n
}.getOrNull()

// A measurement counts only for the same station and if it is at most 3 hours old and at most a minute ahead.
internal fun validObservation134(data: JsonObject, station: JsonObject, now: Instant = Instant.now()): Boolean = runCatching {
    require(str(data,"station_id")==str(station,"id") && str(data,"water")==str(station,"water") && str(data,"station_name")==str(station,"name"))
    // Both bounds are inclusive, so a reading exactly 3 h old passes and one 61 s ahead fails. A
    // missing field throws and yields false.
    val t = Instant.parse(str(data,"measured_at")); !t.isAfter(now.plusSeconds(60)) && !t.isBefore(now.minusSeconds(3*3600))
}.getOrDefault(false)

@Composable
fun WaterSources134(w: MapWater, api: SupabaseApi?, auth: String) {
    val context = LocalContext.current
    val info = w.sourceInfo134; val station = info?.getAsJsonObject("station")
    // Keying on w.sourceUrl clears the text when another water is shown.
    var hydro by remember(w.sourceUrl) { mutableStateOf("") }
    var links by remember(w.sourceUrl) { mutableStateOf("") }
    var checking by remember(w.sourceUrl) { mutableStateOf(false) }
    // Incrementing this counter changes the effect key, which restarts the load.
    val reload = remember(w.sourceUrl) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Gives "—" when the key is missing (the null element throws inside runCatching), is not
    // numeric, is NaN or infinite, or is out of range. For example, level_cm 12 gives "12.0 cm",
    // and temperature_c 60 gives "—".
    fun number(data: JsonObject, key: String, min: Double, max: Double, unit: String): String = runCatching {
        val e = data.get(key); require(e.isJsonPrimitive && e.asJsonPrimitive.isNumber)
        val d = e.asDouble; require(d.isFinite() && d in min..max); "$d $unit"
    }.getOrNull() ?: "—"
    LaunchedEffect(w.sourceUrl, reload.intValue) {
        // Without a station no request is made and the line is hidden.
        if (station == null) { hydro = ""; return@LaunchedEffect }
        hydro = "Nalaganje meritev vode …"
        // A cancellation is rethrown so that a key change or leaving the screen stops quietly
        // instead of showing the error text. A null api gives the "unavailable" message.
        // measured_at was already parsed by validObservation134, so formatting it here does not
        // throw.
        hydro = try { val d = api?.waterSources134(auth, "hydrology", mapOf("station_id" to str(station,"id"))); if (d != null && validObservation134(d, station)) "${str(station,"water")} · ${str(station,"name")} · ${DateTimeFormatter.ofPattern("d. M. uuuu HH:mm").withZone(ZoneId.of("Europe/Ljubljana")).format(Instant.parse(str(d,"measured_at")))} · ${tr("Vodostaj")}: ${number(d,"level_cm",-1000.0,10000.0,"cm")} · ${tr("Temperatura vode")}: ${number(d,"temperature_c",-5.0,50.0,"°C")}" else "Sveže meritve vode niso na voljo." } catch(e: CancellationException){throw e} catch(e: Exception){"Meritev trenutno ni mogoče pridobiti. Poskusi znova."}
    }
    @Composable
    fun link(label: String, url: String) { if (waterSource134(url)) TextButton(onClick={ runCatching{ context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url))) } }){ Text(tr(label)) } }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Pravila in podatki vode"), style = MaterialTheme.typography.titleSmall)
        when(ruleValidity134(info?.getAsJsonObject("rules"))){"expired"->Text(tr("Obdobje objavljenih pravil je poteklo. Preveri nova pravila.")); "future"->Text(tr("Objavljena pravila še niso začela veljati.")); "unknown"->Text(tr("Aktualnosti pravil ni mogoče zanesljivo določiti."))}
        info?.getAsJsonObject("rules")?.let { link("Uradna pravila upravljavca", str(it,"url")) }
        activeNotice134(info?.getAsJsonObject("notice"))?.let { Text(tr(str(it,"message"))); link("Vir omejitve", str(it,"url")) } ?: Text(tr("Seznam začasnih omejitev ni popoln. Preveri obvestila upravljavca."))
        // Elevation appears only if metres reads as a double, and this is checked before the
        // second read.
        info?.getAsJsonObject("elevation")?.takeIf{ waterSource134(str(it,"source_url")) && runCatching { it.get("metres").asDouble }.isSuccess }?.let { Text("${tr("Objavljena nadmorska višina")}: ≈ ${it.get("metres").asDouble} m"); Text(tr(str(it,"scope"))); Text(tr(str(it,"datum"))); link("Vir nadmorske višine", str(it,"source_url")) }
        if (hydro.isNotBlank()) Text(tr(hydro))
        station?.let { link("Uradne meritve ARSO", "https://www.arso.gov.si/vode/podatki/stanje_voda_samodejne.html"); TextButton(onClick={ reload.intValue++ }){ Text(tr("Znova preveri meritve")) } }
        Text(tr("Dostopnost povezave ni potrditev aktualnosti pravil."), style = MaterialTheme.typography.bodySmall)
        // While a request runs, checking disables the button, and finally re-enables it. Unknown
        // statuses map to the third label. A missing or empty array falls back to the error text.
        TextButton(onClick={ checking=true; scope.launch { try { val d=api?.waterSources134(auth,"links",mapOf("catalog_url" to w.sourceUrl)); links=(d?.getAsJsonArray("links")?.joinToString("\n"){ val o=it.asJsonObject; "${str(o,"url")} · ${tr(when(str(o,"status")){"available"->"Dosegljivo"; "unavailable"->"Ni dosegljivo"; else->"Ni preverjeno"})}" } ?: "").ifBlank{ "Dostopnosti virov ni mogoče preveriti." } } catch(e: CancellationException){throw e} catch(e: Exception){links="Dostopnosti virov ni mogoče preveriti."} finally{checking=false} } }, enabled=!checking && api!=null){ Text(tr("Preveri dostopnost virov na vodi")) }
        if(links.isNotBlank()) Text(tr(links), style=MaterialTheme.typography.bodySmall)
    }
}
