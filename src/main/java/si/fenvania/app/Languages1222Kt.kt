/*
 * Gives the rest of the app translation helpers over Languages1222 and a Compose language picker.
 * tr and String.tr hand off to translate. trf134 translates the pattern first and fills
 * placeholders only afterwards, so dictionary entries must keep the same {name} tokens. The picker
 * keeps its dialog flag in remember state and calls change, and that state update recomposes the
 * translated text.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Returns value unchanged while the language is sl.
 */
fun tr(value: String): String = Languages1222.translate(value)
// The extension form some callers use; JvmName keeps it apart from tr(String) on the JVM.
@JvmName("trThis") fun String.tr(): String = tr(this)
// Replaces {name} placeholders; a known name with a null value becomes empty, an unknown one is left as is.
fun trf134(pattern: String, vararg values: Pair<String, Any?>): String { val map = mapOf(*values); return Regex("""\{([a-zA-Z_]+)\}""").replace(tr(pattern)) { if (map.containsKey(it.groupValues[1])) map[it.groupValues[1]]?.toString() ?: "" else it.value } }
/**
 * Buttons follow the order of names, and each one saves its choice and closes the dialog. The
 * dialog's own labels go through tr, so they switch language at once.
 */
@Composable fun LanguagePicker1222() { var open by remember { mutableStateOf(false) }; OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text(tr("Jezik")) }; if (open) AlertDialog(onDismissRequest = { open = false }, confirmButton = { TextButton({ open = false }) { Text(tr("Zapri")) } }, title = { Text(tr("Jezik")) }, text = { Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { Languages1222.names.forEach { (key, label) -> TextButton({ Languages1222.change(key); open = false }) { Text(label) } } } }) }
