/*
 * Supplies the map screen's primary navigation bar as a composable taking the active section key.
 * Each composition builds six click handlers, one per section key (map, public, journal, catalog,
 * about, statistics). All of them call navigate132 with the same state holders and helpers from
 * the constructor and differ only in that key. The handlers and the active key go to
 * PrimaryNavigation131, which also gets whether the catalog entry is shown. The state holders are
 * owned by the caller and are handed over as holders, not as values.
 */
package si.fenvania.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Primary navigation bar whose entries navigate between the map's main sections. */
internal class MapHomeNavigation(
    private val settings: RuntimeSettings,
    private val exits134: ExitCoordinator134,
    private val waterExpanded: MutableState<Boolean>,
    private val waterMinimized: MutableState<Boolean>,
    private val fullscreen: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val catalogOpen: MutableState<Boolean>,
    private val statistics134: MutableState<Boolean>,
    private val form: MutableState<Boolean>,
    private val personalJournal1222: MutableState<Boolean>,
    private val catalogReset132: MutableIntState,
    private val quickJournal134: JournalAction134,
    private val userSearchGeneration: MutableIntState,
    private val searchSuggestions: MutableState<Boolean>,
    private val sharedWater: MutableState<MapWater?>,
    private val activeLake: MutableState<Lake?>,
    private val about1226: MutableState<Boolean>,
) : @Composable (String) -> Unit {
    @Composable override fun invoke(active: String) {
        // The outer braces are remember's calculation and the inner braces are the handler it
        // keeps, so the same lambda survives recompositions until one of the thirteen keys changes
        // by equality. userSearchGeneration, searchSuggestions, sharedWater, activeLake and
        // about1226 are not among the keys. navigate132 receives the state holders themselves
        // rather than values read during composition.
        val mapNavigation = remember(settings, exits134, waterExpanded, waterMinimized, fullscreen, focusManager, keyboard, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, quickJournal134) { { navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "map") } }
        // Only the last argument differs between these six calls; adding a constructor value means
        // adding it to each call and, if handlers must be rebuilt when it changes, to each key
        // list.
        val publicNavigation = remember(settings, exits134, waterExpanded, waterMinimized, fullscreen, focusManager, keyboard, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, quickJournal134) { { navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "public") } }
        val journalNavigation = remember(settings, exits134, waterExpanded, waterMinimized, fullscreen, focusManager, keyboard, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, quickJournal134) { { navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "journal") } }
        val catalogNavigation = remember(settings, exits134, waterExpanded, waterMinimized, fullscreen, focusManager, keyboard, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, quickJournal134) { { navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "catalog") } }
        val aboutNavigation = remember(settings, exits134, waterExpanded, waterMinimized, fullscreen, focusManager, keyboard, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, quickJournal134) { { navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "about") } }
        // The statistics handler is built like the others but is passed by name as onStatistics
        // rather than by position.
        val statisticsNavigation = remember(settings, exits134, waterExpanded, waterMinimized, fullscreen, focusManager, keyboard, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, quickJournal134) { { navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "statistics") } }
        // showCatalog inverts the setting: hide_catalog true gives false, so the catalog entry is
        // asked to be hidden while catalogNavigation is still built and passed.
        PrimaryNavigation131(active, mapNavigation, publicNavigation, journalNavigation, catalogNavigation, aboutNavigation, onStatistics = statisticsNavigation, showCatalog = !settings.hide_catalog)
    }
}
