package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// The appearance and language section of account settings.
internal val appearanceSettingsContent: @Composable ColumnScope.() -> Unit = {
    LanguagePicker1222()
}
