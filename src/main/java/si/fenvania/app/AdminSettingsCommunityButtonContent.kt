/*
 * Community button for the admin settings column. Its click goes through `leave` instead of
 * calling `onCommunity` directly.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdminSettingsCommunityButtonContent(
    private val leave: (() -> Unit) -> Unit,
    private val onCommunity: () -> Unit,
    private val busy: Boolean,
    private val imageBusy: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // `leave` receives `onCommunity` as a callback and decides whether and when to run it. The
        // button is disabled while `busy` or `imageBusy` is true.
        AppButton13(
            onClick = { leave(onCommunity) },
            enabled = !busy && !imageBusy.value,
            content = adminSettingsCommunityLabel,
        )
    }
}
