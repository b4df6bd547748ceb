package si.fenvania.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// The author line at the foot of a screen, as on the About screen.
@Composable
fun AppCredit(modifier: Modifier = Modifier) {
    Text(tr("Ustvaril Miha Primer · © 2026"), modifier = modifier, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
}
