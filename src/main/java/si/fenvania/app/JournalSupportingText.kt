package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Supporting line of the lake field: asks for a lake only once validation was requested.
 */
@Composable
fun JournalSupportingText(validationRequested134: MutableState<Boolean>, lake: MutableState<Lake?>) {
    if (validationRequested134.value && lake.value == null) Text(tr("Izberi jezero ali ribnik."))
}
