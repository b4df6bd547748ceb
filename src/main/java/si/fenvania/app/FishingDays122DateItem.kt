/*
 * Renders one list row that binds the shared selected date to a date field and offers two actions
 * through shared state holders. One action opens the calendar by raising its flag; the other opens
 * an empty form.
 */
package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.google.gson.JsonObject

/**
 * Row with the date field, the calendar button and the "new day" button.
 */
internal class FishingDays122DateItem(
  private val selectedDate: MutableState<String>,
  private val calendar: MutableState<Boolean>,
  private val edit: MutableState<JsonObject?>,
  private val editing: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    var selectedDate122 by selectedDate
    JournalDate134(
      selectedDate122,
      "Datum",
      onChange = { selectedDate122 = it },
    )
    // Delegated locals write straight through to the shared state, so the form reads the new
    // values on its next composition.
    var edit122 by edit
    var editing122 by editing
    ActionRow134 {
      TextButton(onClick = { calendar.value = true }) { Text(tr("Izberi")) }
      // Clearing edit before raising editing makes the form open blank instead of with a
      // previously edited session.
      AppButton13(onClick = {
        edit122 = null
        editing122 = true
      }) { Text(tr("Nov lovni dan")) }
    }
  }
}
