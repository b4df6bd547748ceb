/*
 * Two Compose state values, a panel string and an editing flag; writing either recomposes its
 * readers.
 */
package si.fenvania.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class JournalLayout134 {
    var panel by mutableStateOf("")
    var editing by mutableStateOf(false)
}
