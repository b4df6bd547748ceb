/*
 * Refreshes the lake list, matches or creates the lake by catalog URL, then switches the UI flags
 * to the journal form; any failure goes into status, and busy is cleared in every case.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

/** Finds the user's lake for the catalog water, creating it when missing, and opens the journal form for it. */
private suspend fun loadLakeForWater(
    api: Api,
    token: String,
    water: MapWater,
    ownLakes: MutableState<List<Lake>>,
    activeLake: MutableState<Lake?>,
    waterExpanded: MutableState<Boolean>,
    catalogOpen: MutableState<Boolean>,
    personalJournal: MutableState<Boolean>,
    form: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // The list is reloaded first so that an existing lake is matched instead of being added
        // twice.
        ownLakes.value = api.lakes("Bearer $token")
        // Matching uses the exact catalog_url; with no match, addLake sends the name and
        // catalog_url, and the lake it returns becomes active.
        val accepted = ownLakes.value.find { it.catalog_url == water.sourceUrl }
            ?: api.addLake("Bearer $token", mapOf("name" to water.name, "catalog_url" to water.sourceUrl))
        activeLake.value = accepted
        waterExpanded.value = false
        catalogOpen.value = false
        personalJournal.value = true
        form.value = true
    } catch (exception: Exception) {
        // On failure the UI flags stay unchanged and only the message is shown.
        status.value = exception.message.orEmpty()
    } finally {
        // Runs on success and failure alike, so the caller sets busy before calling.
        busy.value = false
    }
}
