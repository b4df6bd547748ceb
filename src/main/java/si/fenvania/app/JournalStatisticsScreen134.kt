/*
 * Builds the fishing journal statistics in Compose from catch rows, session JSON objects and trip
 * detail JSON objects. The public composable shows summary counts, the per-water entries from
 * waterStatistics134 and per lake and species bests, then passes the same lists to a private
 * composable. That composable shows success rates, per-species records that call onPhoto, and a
 * comparison of two years. Sessions link to catches through the catch session_id and to details
 * through the detail session_id field.
 */
package si.fenvania.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.google.gson.JsonObject

import java.time.LocalDate
import java.util.Locale

@Composable 
fun JournalStatisticsContent134(
    rows:List<CatchItem>,
    sessions:List<JsonObject>,
    tripDetails:List<JsonObject>,
    onPhoto:(CatchItem)->Unit
){
    SettingsSection131("Statistika mojega ribolova"){
        // Despite its name, this set holds the session ids of the catches, so unfished sessions
        // can be found by id.
        val catchDates=rows.mapNotNull{it.session_id}.toSet()
        // Any session whose period is not exactly "day" counts as a night, including one with no
        // period.
        Text("${tr("Lovni dnevi")}: ${sessions.count{str(it,"period")=="day"}} · ${tr("Noči")}: ${sessions.count{str(it,"period")!="day"}} · ${tr("Ulovi")}: ${rows.size}")
        // ends_on and today122() are compared as strings, not parsed dates, so only sessions that
        // sort before today and own no catch count.
        Text("${tr("Zaključeni obiski brez ulova")}: ${sessions.count{ 
            str(it,"ends_on")<today122() && str(it,"id") !in catchDates
        }}")
        Text(tr("Štejemo le vpisane lovne dneve in povezane ulove. Današnji in prihodnji obiski še ne štejejo kot obiski brez ulova."))
        Text(tr("Ulovi na uro vključujejo samo obiske z znanim trajanjem."))
        waterStatistics134(sessions,rows,tripDetails).forEach{WaterStatisticsDetails134(it)}
        // Catches with no species group under an empty species, and a dash replaces a maximum when
        // no weight or length was entered.
        rows.groupBy{"${it.lake} · ${it.fish_species?:""}"}.forEach{(k,v)->Text("$k · ${v.mapNotNull{c->c.weight_kg}.maxOrNull()?:"—"} kg · ${v.mapNotNull{c->c.length_cm}.maxOrNull()?:"—"} cm")}
    }
    JournalAdvancedStatistics134(sessions,rows,tripDetails,onPhoto)
}

@Composable 
private fun JournalAdvancedStatistics134(
    sessions:List<JsonObject>,catches:List<CatchItem>,details:List<JsonObject>,onPhoto:(CatchItem)->Unit
){
    // remember keeps edited year text across recompositions; the defaults are the current and
    // previous year in fishingZone.
    var yearA by remember{mutableStateOf(LocalDate.now(fishingZone).year.toString())}
    var yearB by remember{mutableStateOf((LocalDate.now(fishingZone).year-1).toString())}
    SettingsSection131("Uspešnost, osebni rekordi in primerjava obdobij"){
        Text(tr("Uspešnost po vodah, vabah in mesecih"),style=MaterialTheme.typography.titleMedium)
        listOf("Voda","Vaba","Mesec").forEach{mode->
            Text(tr(mode),style=MaterialTheme.typography.titleSmall)
            // The group key is the lake name from the first catch sharing the lake_id, the bait of
            // the first matching detail, or the year-month prefix of session_date.
            sessions.groupBy{when(mode){
                "Voda" -> {
                    val lakeId=str(it,"lake_id")
                    catches.firstOrNull{row->row.lake_id?.toString()==lakeId}?.lake ?: (tr("Voda")+" #"+lakeId)
                }
                "Vaba" -> details.firstOrNull{d->str(d,"session_id")==str(it,"id")}?.let{d->str(d,"bait")}?.takeIf (String::isNotBlank) ?: tr("Vaba ni vpisana")
                else -> str(it,"session_date").take(7)
            }}.forEach{ 
                (k,v)->
                    val ids=v.map{str(it,"id")}.toSet()
                    // groupBy never yields an empty group, so the division is defined; for
                    // example, 3 catches over 2 sessions prints 1.50.
                    val c=catches.count{row->row.session_id in ids}
                    Text("$k · ${tr("Ribolovi")}: ${v.size} · ${tr("Ulovi")}: $c · ${tr("Ulovi / ribolov")}: ${"%.2f".format(Locale.ROOT, c.toDouble()/v.size)}")
            }
        }
        Text(tr("Osebni rekordi po vrstah"),style=MaterialTheme.typography.titleMedium)
        catches.groupBy{it.fish_species?:""}.forEach{ 
            (species,row)->
                Text(species.ifBlank{tr("Vrsta ni vpisana")})
                // The filter means the non-null assertion only sees entered weights, and a species
                // with none gets no button.
                row.filter{it.weight_kg!=null}.maxByOrNull{it.weight_kg!!}?.let{TextButton({onPhoto(it)}){Text("${it.weight_kg} kg · ${it.lake}")}}
                row.filter{it.length_cm!=null}.maxByOrNull{it.length_cm!!}?.let{TextButton({onPhoto(it)}){Text("${it.length_cm} cm · ${it.lake}")}}
        }
        Text(tr("Primerjava sezon"),style=MaterialTheme.typography.titleMedium)
        // Input is cut to four characters.
        OutlinedTextField(yearA,{yearA=it.take(4)},label={Text(tr("Prvo obdobje"))})
        OutlinedTextField(yearB,{yearB=it.take(4)},label={Text(tr("Drugo obdobje"))})
        // Only text that is four characters long and parses as an integer is compared.
        listOf(yearA,yearB).filter{it.length==4&&it.toIntOrNull()!=null}.forEach{y->
            val ss=sessions.filter{str(it,"session_date").startsWith("$y-")}
            val ids=ss.map{str(it,"id")}.toSet()
            // Catches are matched by the year of caught_at in fishingZone, not by session, and
            // unparseable times are left out.
            val cs=catches.filter{ 
                runCatching{java.time.Instant.parse(it.caught_at).atZone(fishingZone).year.toString()==y}.getOrDefault(false)
            }
            // Hours come from tripHours over the details of that year's sessions.
            Text("$y · ${tr("Ribolovi")}: ${ss.size} · ${tr("Ulovi")}: ${cs.size} · ${tr("Ure")}: ${"%.1f".format(Locale.ROOT, tripHours(details.filter{str(it,"session_id") in ids}))} · ${tr("Rekord")}: ${cs.mapNotNull{it.weight_kg}.maxOrNull()?:"—"} kg")
        }
    }
}
