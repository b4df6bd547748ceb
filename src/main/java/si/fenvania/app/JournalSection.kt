/*
 * Renders the catch journal form inside a column and reads and writes caller-owned MutableState
 * values, so the caller keeps the data and each edit triggers recomposition. The fish name and
 * length fields are checked on every recomposition, and the same check sets both the error flag
 * and the hint. A public/private switch and a location checkbox follow. An anonymity checkbox
 * appears only when nickname publishing is allowed, and a fixed note replaces it otherwise.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.text.take

@Composable
fun ColumnScope.JournalSection(
    publicFishName: MutableState<String>,
    length: MutableState<String>,
    publishPublic: MutableState<Boolean>,
    shareExactLocation: MutableState<Boolean>,
    canPublishNickname: MutableState<Boolean>,
    publishAnonymous: MutableState<Boolean>,
    publicFishId: MutableState<String>
) {
    OutlinedTextField(
        value = publicFishName.value,
        onValueChange = { publicFishName.value = it.take(120) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("Vrsta ribe")) },
        supportingText = { PublicFishNameSupport(publicFishName) },
        isError = !validFishText134(publicFishName.value, false, 120)
    )
    OutlinedTextField(
        value = length.value,
        onValueChange = { length.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("Dol\u017eina (cm)")) },
        supportingText = { LengthSupport(length) },
        isError = !validOptionalMeasure134(length.value)
    )
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Switch(
            checked = publishPublic.value,
            onCheckedChange = { publishPublic.value = it }
        )
        // The label follows publishPublic, so it changes on the same recomposition that flips the
        // switch.
        Text(tr(if (publishPublic.value) "Javen ulov" else "Zaseben ulov"))
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // This checkbox does not depend on publishPublic and stays editable while the catch is
        // private.
        Checkbox(
            checked = shareExactLocation.value,
            onCheckedChange = { shareExactLocation.value = it }
        )
        Text(tr("Dovoli javni prikaz to\u010dne lokacije tega ulova"))
    }
    Text(tr("To\u010dna lokacija se poka\u017ee samo pri javnem ulovu in ob lo\u010denem dovoljenju."))
    // When canPublishNickname is false, publishAnonymous is hidden but keeps its previous value.
    if (canPublishNickname.value) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                checked = publishAnonymous.value,
                onCheckedChange = { publishAnonymous.value = it }
            )
            Text(tr("Objavi anonimno (brez vzdevka)"))
        }
    } else {
        Text(tr("Javna objava je anonimna, brez vzdevka in e-po\u0161te."))
    }
    // An id of only whitespace counts as no selection. The line shows publicFishName, so later
    // edits to the name change it.
    if (!publicFishId.value.isBlank()) {
        Text(tr("Izbrani primerek") + ": " + publicFishName.value)
    }
}

// The field hints show only while the value fails the check that marks the field as an error.
@Composable
private fun PublicFishNameSupport(publicFishName: MutableState<String>) {
    if (!validFishText134(publicFishName.value, false, 120)) Text(tr("Vnesi vrsto ribe brez e-poštnih naslovov."))
}

@Composable
private fun LengthSupport(length: MutableState<String>) {
    if (!validOptionalMeasure134(length.value)) Text(tr("Vnesi pozitivno število."))
}
