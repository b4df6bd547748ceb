/*
 * Renders a consent screen for the terms and privacy documents. LegalGate owns two checkbox flags
 * and passes them, with their setters, to LegalChecks. LegalChecks shows the same flags as
 * checkboxes and embeds LegalLinks. LegalLinks keeps the name of the open document and reads that
 * document's text from app assets into a dialog. The accept and logout actions belong to the
 * caller; this screen only enables or disables them.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

@Composable
fun LegalLinks(includeContact: Boolean = false) {
    val context = LocalContext.current
    // Null means no dialog is shown. The buttons set it to "terms" or "privacy", and both dismiss
    // paths reset it to null.
    var document by remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { document = "terms" }) { Text(tr("Pogoji uporabe")) }
        TextButton(onClick = { document = "privacy" }) { Text(tr("Politika zasebnosti")) }
        // The contact button appears only when includeContact is true. LegalChecks uses the
        // default, so its links never include it.
        if (includeContact) TextButton(onClick = { uriHandler.openUri("mailto:contact@app.example") }) { Text(tr("Kontakt")) }
    }
    document?.let { name ->
        val content = remember(name) { context.assets.open("legal/$name.txt").bufferedReader().use { it.readText() } }
        AlertDialog(
            onDismissRequest = { document = null },
            confirmButton = { TextButton(onClick = { document = null }) { Text(tr("Zapri")) } },
            title = { Text(tr(if (name == "terms") "Pogoji uporabe" else "Politika zasebnosti")) },
            text = { SelectionContainer { Text(content) } }
        )
    }
}

@Composable
fun LegalChecks(terms: Boolean, privacy: Boolean, onTerms: (Boolean) -> Unit, onPrivacy: (Boolean) -> Unit) {
    Text("${tr("Osnutka za testiranje")} · 2026-10-21-draft.6", style = MaterialTheme.typography.labelSmall)
    LegalLinks()
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(terms, onTerms)
        // The row aligns to the top, so this 12dp top padding lowers the label to line up with the
        // checkbox.
        Text(tr("Sprejemam prikazane pogoje uporabe."), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(privacy, onPrivacy)
        Text(tr("Potrjujem, da sem se seznanil s prikazano politiko zasebnosti."), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }
    Text(tr("To ne vključuje privolitve v oglaševanje. GPS zahteva ločeno dovoljenje Androida."), style = MaterialTheme.typography.bodySmall)
}

@Composable
fun LegalGate(busy: Boolean, status: String, accept: () -> Unit, logout: () -> Unit) {
    // Both flags start unchecked whenever LegalGate enters composition.
    var terms by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(Modifier.height(24.dp))
            Text(tr("Pred nadaljevanjem"), style = MaterialTheme.typography.headlineMedium)
            Text(tr("Preberi dokumenta in potrdi svojo izbiro. Za starejše račune sprejetja ne pripisujemo samodejno."))
            LegalChecks(terms, privacy, { terms = it }, { privacy = it })
            // Accept is enabled only when both boxes are checked and no request is busy. For
            // example, terms true, privacy true and busy false enables it; any other combination
            // disables it.
            AppButton13(accept, Modifier.fillMaxWidth(), terms && privacy && !busy) { Text(tr("Sprejmem")) }
            TextButton(onClick = logout, enabled = !busy) { Text(tr("Odjava")) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A blank status shows nothing. Any other status is passed through tr before it is
            // displayed.
            if (status.isNotBlank()) Text(tr(status))
        }
    }
}
