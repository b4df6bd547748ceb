/*
 * Shows a scrollable detail screen for one catch: a species title, a button to log a new catch,
 * each history entry with an optional photo and a comparison checkbox, and a back button. Checkbox
 * picks go into choices, and the compare button copies the picked history items into pair. The
 * new-catch and back buttons both clear selected.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.format.DateTimeFormatter

class FishHistory134Content(private val fish:CatchItem, private val onNew:(CatchItem)->Unit, private val history:List<CatchItem>,private val choices:MutableState<Set<Int>>,private val names:MutableState<Map<Int,String>>,private val selected:MutableState<CatchItem?>,private val pair:MutableState<List<CatchItem>>,private val service:SupabaseApi,private val auth:String,private val onPhoto:(CatchItem)->Unit){
@Composable operator fun invoke(){
Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
// The title uses the name stored under specimen_id first, then fish_name, then a translated
// default; an id with no entry in names also falls through.
val species=fish.specimen_id?.let{names.value[it]}?:fish.fish_name?:tr("Riba")
Text(species,style=MaterialTheme.typography.titleLarge)
// onNew receives the fish before selected is cleared.
TextButton(onClick={onNew(fish);selected.value=null}){Text(tr("Vnesi novo ulovljeno ribo"))}
// This button is enabled only with exactly two ids picked, and the filter keeps history order in
// pair.
OutlinedButton(onClick={pair.value=history.filter{it.id in choices.value}},enabled=choices.value.size==2){Text(tr("Primerjaj izbrani zgodovini"))}
history.forEach{item->
val cal=Instant.parse(item.caught_at).atZone(fishingZone).format(DateTimeFormatter.ofPattern("d. M. yyyy HH:mm"))
// A missing weight or length prints a dash instead of null.
Text("$cal · ${item.weight_kg ?: "—"} kg · ${item.length_cm ?: "—"} cm")
// Entries without photo_path get no checkbox, so only catches with photos can be compared.
if(item.photo_path!=null){
Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.TopStart) {
// The thumbnail is preferred over the full photo, and a tap hands the item to onPhoto.
SharedImage(service, auth, item.thumbnail_path ?: item.photo_path, "fish-photos", item.lake, true) { onPhoto(item) }
}
// at most two entries can be picked for the photo comparison
Row(verticalAlignment=Alignment.Top){Checkbox(checked=item.id in choices.value,enabled=item.id in choices.value ||choices.value.size<2,onCheckedChange={c->choices.value=if(c)choices.value+item.id else choices.value-item.id});Text(tr("Primerjaj fotografiji"))}}
}
TextButton(onClick={selected.value=null}){Text(tr("Nazaj na tip"))}}}}
