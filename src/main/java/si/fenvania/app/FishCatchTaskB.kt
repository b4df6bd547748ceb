package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * "Ne povej, če je bil ta ulov na tej vodi": nothing is sent about the catch; the choice is
 * cleared and the page reloads.
 */
internal fun fishCatchTaskB(service: SupabaseApi,
 auth: String?, item: CatchItem,
 status: MutableState<String>, selected: MutableState<CatchItem?>,
 catalogUrl: String, data: MutableState<JsonObject?>,
 own: MutableState<List<CatchItem>>): suspend () -> Unit = {
    selected.value = null; status.value = "Ulov ni objavljen na tej vodi."
    sharedWaterScreenRefresh(service, auth, catalogUrl, data, own) }
