package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the visual comparison in the given scope.
internal fun launchVisualComparison(scope: CoroutineScope, lakeId: Int?, uri: Uri?, name: String?, fish: String?, context: Context, api: SupabaseApi, token: String, loading: MutableState<Boolean>, suggestions: MutableState<List<JsonObject>>, message: MutableState<String>) {
    scope.launch { runVisualComparison(lakeId, uri, name, fish, context, api, token, loading, suggestions, message) }
}

// Sends the photo features with lake, name and species to the server and publishes the suggestions
// or the error message; the loading flag is cleared in every case.
internal suspend fun runVisualComparison(lakeId: Int?, uri: Uri?, name: String?, fish: String?, context: Context, api: SupabaseApi, token: String?, loading: MutableState<Boolean>, suggestions: MutableState<List<JsonObject>>, message: MutableState<String>) {
    // With no lake or photo nothing is sent, and loading, suggestions and message keep their
    // values.
    if (lakeId == null || uri == null) {
        return
    }
    loading.value = true
    try {
        val body = mutableMapOf<String, Any?>("lake_id" to lakeId, "name" to name, "fish_species" to fish)
        body["features"] = visualFeatures(context, uri)
        val arr = api.v1221(token, "suggest", body)
        // A non-object element makes this throw, which the catch below reports.
        suggestions.value = arr.getAsJsonArray().map { it.asJsonObject }
        // An empty list gets its own message, distinct from failure.
        message.value = if (suggestions.value.isEmpty()) "Ni primerljivih objav za izbrano vodo in vrsto." else "Predlogi po fotografiji in imenu; izbira ostane tvoja."
    } catch (e: Exception) {
        // Failure keeps the previous suggestions; an exception without a message clears the
        // text.
        message.value = e.message ?: ""
    } finally {
        loading.value = false
    }
}
