/*
 * Shows a photo-based comparison of a catch against fish records and lets the user link one of
 * them. The comparison runs automatically about half a second after the lake, photo or fish
 * details change, and again on demand from the button. Both runs receive the same busy, rows and
 * status holders, which the button, status line and result list read.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VisualComparison(service:SupabaseApi,auth:String,context:Context,lakeId:Int?,photo:Uri?,fishName:String="",fishSpecies:String="",onPick:(JsonObject)->Unit={}){
 val scope=rememberCoroutineScope(); val busy=remember{mutableStateOf(false)}; val status=remember{mutableStateOf("")}; val rows=remember{mutableStateOf<List<JsonObject>>(emptyList())}
 // Any change to these four keys cancels the running effect, including its delay, and starts a new
 // one.
 LaunchedEffect(lakeId,photo,fishName,fishSpecies){
  // Clears earlier matches so they are not shown for a new photo while waiting.
  rows.value = emptyList()
  // Kratek zamik pred samodejno primerjavo
  delay(500)
  runVisualComparison(lakeId,photo,fishName,fishSpecies,context,service,auth,busy,rows,status)
 }
 val canCompare = !busy.value && lakeId!=null && photo!=null
 // A manual run belongs to the composable's scope, so changing the keys does not cancel it.
 OutlinedButton(enabled=canCompare,onClick={scope.launch{runVisualComparison(lakeId,photo,fishName,fishSpecies,context,service,auth,busy,rows,status)}}){Text(if(busy.value) tr("Primerjam …") else tr("Ponovi primerjavo"))}
 Text(tr("AI-primerjava je poskusna. Ozadje in kot vplivata na podobnost; rezultat ni verjetnost identitete. Povezavo vedno potrdi sam."),style=MaterialTheme.typography.bodySmall)
 if(status.value.isNotEmpty()) Text(tr(status.value))
 // Each match shows the stored photo from the fish-photos bucket and passes the whole row to
 // onPick.
 rows.value.forEach{row->Text(row.str("name")+" · "+row.str("fish_species")); Text(tr("Foto: ")+row.str("visual_score")+" · podobnost imena: "+row.str("name_score"),style=MaterialTheme.typography.labelSmall); SharedImage(service,auth,row.str("photo_path"),"fish-photos",row.str("name")); TextButton(content={Text(tr("Povežem ribo"))},onClick={onPick(row)})}
}
