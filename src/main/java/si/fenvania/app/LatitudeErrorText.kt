package si.fenvania.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Blank input stays silent until validation is requested, so an untouched field shows no error.
 */
@Composable
fun LatitudeErrorText(lat: MutableState<String>, validationRequested134: MutableState<Boolean>) {
    // Shown once the field has input or validation was requested, and the value is not a valid latitude.
    if ((lat.value.isNotBlank() || validationRequested134.value) && !validCoordinateInput134(lat.value, true)) {
        Text(tr("Vnesi veljavne koordinate"))
    }
}
