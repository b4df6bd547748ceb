/*
 * Shows the language picker and then the larger outdoor text switch in account settings; the
 * switch reads its value and its setter from composition locals and keeps no state of its own.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The appearance and language section of account settings.
internal val appearanceSettingsContent: @Composable ColumnScope.() -> Unit = {
    LanguagePicker1222()
    OutdoorSetting1222()
}

@Composable
fun OutdoorSetting1222() {
    val value = localOutdoor1222.current
    val change = localSetOutdoor1222.current
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A toggle only calls the provided setter, so the switch moves only when whatever provides
        // localOutdoor1222 updates it.
        Switch(checked = value, onCheckedChange = change)
        Text(tr("Večja pisava za uporabo na prostem"), modifier = Modifier.padding(start = 10.dp))
    }
}
