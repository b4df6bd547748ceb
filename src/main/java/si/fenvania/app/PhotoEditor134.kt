package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
 * passed straight in as button content.
 */
private val editPhotoLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Uredi fotografijo"))
}

private val closeLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Zapri"))
}

private val rotateLeftLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Zavrti levo"))
}

private val rotateRightLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Zavrti desno"))
}

private val resetLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Ponastavi"))
}
