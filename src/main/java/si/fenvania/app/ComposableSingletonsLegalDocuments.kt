/*
 * Keeps one prebuilt composable lambda per label, each emitting a single Text from tr's result.
 * All are RowScope extensions, so they fit Row-based slots such as button content, and as object
 * fields each is created once and shared.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$LegalDocumentsKt` {
    
    internal val `lambda$-2023888045`: @Composable RowScope.() -> Unit = {
        Text(tr("Zapri"))
    }
    
    /**
     * Only emits the label; the click action lives in whichever slot this is passed to.
     */
    internal val `lambda$-2115357473`: @Composable RowScope.() -> Unit = {
        Text(tr("Sprejmi in nadaljuj"))
    }
    
    /**
     * The middle dot is part of the string handed to tr.
     */
    internal val `lambda$-2134178173`: @Composable RowScope.() -> Unit = {
        Text(tr("Ne sprejmem · odjava"))
    }
    
    internal val `lambda$-384959551`: @Composable RowScope.() -> Unit = {
        Text(tr("Zasebnost"))
    }
    
    internal val `lambda$-568603875`: @Composable RowScope.() -> Unit = {
        Text(tr("Kontakt"))
    }
    
    internal val `lambda$1083473752`: @Composable RowScope.() -> Unit = {
        Text(tr("Pogoji uporabe"))
    }
}
