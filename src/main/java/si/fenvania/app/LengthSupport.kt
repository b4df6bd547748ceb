package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Supporting line of the optional length field.
 */
@Composable
fun LengthSupport(length: MutableState<String>) {
    Text(tr(if (validOptionalMeasure134(length.value)) "Neobvezno" else "Vnesi pozitivno število."))
}
