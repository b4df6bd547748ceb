package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Supporting line of the fish name field: the rule while the text breaks it, else the length used.
 */
@Composable
fun PublicFishNameSupport(publicFishName: MutableState<String>) {
    if (!validFishText134(publicFishName.value, false, 120)) Text(tr("Največ 120 znakov, brez znaka @."))
    else Text("${publicFishName.value.length}/120")
}
