package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Same rule as the latitude text, except that passing false selects the longitude check.
 */
@Composable
fun LongitudeErrorText(lon: MutableState<String>, validationRequested134: MutableState<Boolean>) {
    // Shown once the field has input or validation was requested, and the value is not a valid longitude.
    if ((lon.value.isNotBlank() || validationRequested134.value) && !validCoordinateInput134(lon.value, false)) {
        Text(tr("Vnesi veljavne koordinate"))
    }
}
