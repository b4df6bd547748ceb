package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The planner's button labels that its split pieces (CancelButton, PlanSaveButton,
 * PlannerWaterButton) take from the compiled planner.
 */
internal object ComposableSingletonsJournalPlanner134Kt {
    // "Prekliči", as the planner's cancel buttons read.
    val lambda2123974632: @Composable RowScope.() -> Unit = { Text(tr("Prekliči")) }
    // The plan form's save button.
    val lambda1979713870: @Composable RowScope.() -> Unit = { Text(tr("Shrani")) }
}
