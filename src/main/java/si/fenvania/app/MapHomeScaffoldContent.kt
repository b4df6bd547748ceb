/*
 * Builds the map home screen as a Scaffold with the given header, a bottom navigation and a body
 * hosting Journal122 inside Journal134Theme. The quick journal action and one remembered
 * JournalLayout134 are provided as composition locals, so nested journal composables read them
 * without extra parameters. invoke reads the captured state holders during composition, so changes
 * to them recompose the screen.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class MapHomeScaffoldContent(
    private val primaryHeader134: @Composable () -> Unit,
    private val navigation132: @Composable (String) -> Unit,
    private val personalJournal1222: MutableState<Boolean>,
    private val quickJournal134: JournalAction134,
    private val api: Api,
    private val context: Context,
    private val token: String?,
    private val direct: SupabaseApi?,
    private val form: MutableState<Boolean>,
    private val activeLake: MutableState<Lake?>,
) {
    @Composable
    operator fun invoke() {
        // The own journal's panel (filters, export, tools), chosen in JournalNavigation134.
        val journalLayout = remember { JournalLayout134() }
        Scaffold(
            topBar = primaryHeader134,
            bottomBar = { navigation132(if (personalJournal1222.value) "journal" else "public") },
        ) { journalPadding ->
            Box(Modifier.fillMaxSize().padding(journalPadding), Alignment.TopStart) {
                // A new revision of quickJournal134 discards and rebuilds everything below,
                // including state remembered there, while journalLayout survives because it is
                // remembered outside the key.
                key(quickJournal134.revision) {
                    CompositionLocalProvider(LocalJournalAction134 provides quickJournal134, LocalJournalLayout134 provides journalLayout) {
                        Journal134Theme {
                            Column {
                                // The panel buttons show over the own journal's list, not while a catch is entered.
                                if (personalJournal1222.value && !journalLayout.editing) JournalNavigation134(journalLayout.panel) { journalLayout.panel = it }
                                // Passes activeLake and personalJournal1222 as they are at
                                // composition, and the trailing lambda sets form to false whenever
                                // Journal122 calls it.
                                Journal122(
                                    api,
                                    context,
                                    token,
                                    activeLake.value,
                                    direct,
                                    personalJournal1222.value,
                                ) { form.value = false }
                            }
                        }
                    }
                }
            }
        }
    }
}
