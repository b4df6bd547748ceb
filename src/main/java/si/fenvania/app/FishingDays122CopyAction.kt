package si.fenvania.app

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/**
 * Opens the form to edit the given session, dropping any copy template.
 */
internal class FishingDays122EditAction(
  private val session: JsonObject,
  private val copyTemplate: MutableState<JsonObject?>,
  private val edit: MutableState<JsonObject?>,
  private val editing: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    // Clearing the template stops an earlier copy from prefilling this session's form.
    copyTemplate.value = null
    edit.value = session
    editing.value = true
  }
}
