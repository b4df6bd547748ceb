/*
 * Holds shared composable lambdas that each emit one Text, built once as object fields so callers
 * reuse the same instances.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$Languages1222Kt` {
    
    /**
     * Reads Languages1222.names at key Languages1222.code each time it composes, so the label
     * shows whatever those hold then.
     */
    internal val `lambda$-856410526`: @Composable RowScope.() -> Unit = { Text("${tr("Jezik")}: ${Languages1222.names[Languages1222.code]}") }
    
    internal val `lambda$-1302724322`: @Composable RowScope.() -> Unit = {
        Text(tr("Zapri"))
    }
    
    /**
     * Same label as the RowScope one above, typed without a receiver for slots that take a plain
     * composable.
     */
    internal val `lambda$-637771099`: @Composable () -> Unit = {
        Text(tr("Zapri"))
    }
}
