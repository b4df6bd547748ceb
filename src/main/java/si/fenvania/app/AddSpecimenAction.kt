/*
 * Adds a specimen named by the text field to the selected lake, makes it the selected manual
 * specimen, reloads the lake's list, then clears the name and the confirmation.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

class AddSpecimenAction(
    private val api: Api,
    private val auth: String,
    private val lake: MutableState<Lake?>,
    private val specimenName: MutableState<String>,
    private val selectedManual: MutableState<ManualSpecimen?>,
    private val manual: MutableState<List<ManualSpecimen>>,
    private val confirmed: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A null lake throws here, before any state is changed.
        val specimen = api.addSpecimen(auth, lake.value!!.id, specimenName.value)
        selectedManual.value = specimen
        manual.value = api.specimens(auth, lake.value!!.id)
        specimenName.value = ""
        confirmed.value = false
    }
}
