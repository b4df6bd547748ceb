/*
 * Lays out the app's primary navigation as one horizontal row of MapNavItem1226 entries, each
 * given a label, a glyph, a selected flag and a click callback. The caller passes the current
 * screen key in active, and an entry is marked selected only when that key equals its own fixed
 * key, so an unrecognised key leaves no entry selected.
 */
package si.fenvania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Bottom navigation bar of the map home screen; the catalog entry is shown only when showCatalog is set.
@Composable
fun PrimaryNavigation131(
    active: String,
    onMap: () -> Unit,
    onPublic: () -> Unit,
    onJournal: () -> Unit,
    onCatalog: () -> Unit,
    onAbout: () -> Unit,
    onProfile: (() -> Unit)? = null,
    onStatistics: () -> Unit = {},
    showCatalog: Boolean = true
) {
    Row(
        modifier = Modifier.testTag("primary-navigation").fillMaxWidth().heightIn(min = 66.dp).background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every entry has weight 1f, so the entries split the padded row width equally: five
        // entries each get a fifth when the catalog is shown, and four get a quarter otherwise.
        MapNavItem1226("Zemljevid voda", "\u25c8", active == "map", Modifier.weight(1f), onMap)
        MapNavItem1226("Statistika", "\u25a5", active == "statistics", Modifier.weight(1f), onStatistics)
        MapNavItem1226("Moj dnevnik", "\u25a5", active == "journal", Modifier.weight(1f), onJournal)
        MapNavItem1226("Javna evidenca", "\u25a4", active == "public", Modifier.weight(1f), onPublic)
        // When the catalog is hidden, no slot is left for it, so the other entries widen to fill
        // the space.
        if (showCatalog) {
            MapNavItem1226("Katalog revirjev", "\u224b", active == "catalog", Modifier.weight(1f), onCatalog)
        }
        MapNavItem1226("O ribiškem dnevniku", "\u24d8", active == "about", Modifier.weight(1f), onAbout)
    }
}
