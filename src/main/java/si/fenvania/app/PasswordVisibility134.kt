package si.fenvania.app

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// One checkbox that shows or hides the password fields it is placed under.
@Composable
fun PasswordVisibility134(visible: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = visible, onCheckedChange = onChange, enabled = enabled)
        Text(tr("Prikaži geslo"))
    }
}
