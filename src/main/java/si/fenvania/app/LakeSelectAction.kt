/*
 * Click action that stores the lake's id as the selected value.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class LakeSelectAction(
    private val lake: JsonObject,
    private val selected: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        // An id whose text is not a valid integer makes toInt throw, and selected is left
        // unchanged.
        selected.value = str(lake, "id").toInt()
    }
}
