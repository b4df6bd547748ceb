/*
 * Adds two dropdown items to the map's quick menu: one opens the catch journal and one creates a
 * trip. Each click first sets quickMenu134 to false and then calls navigate132. It passes all the
 * shared screen state along with the target "journal" and a second string that tells the two
 * actions apart.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * The state holders come from the caller, so both items change the same shared state the caller
 * owns.
 */
@Composable
internal fun ColumnScope.MapHomeMenuItems(
    settings: RuntimeSettings,
    exits134: ExitCoordinator134,
    waterExpanded: MutableState<Boolean>,
    waterMinimized: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    catalogOpen: MutableState<Boolean>,
    statistics134: MutableState<Boolean>,
    form: MutableState<Boolean>,
    personalJournal1222: MutableState<Boolean>,
    catalogReset132: MutableIntState,
    quickJournal134: JournalAction134,
    quickMenu134: MutableState<Boolean>,
    userSearchGeneration: MutableIntState,
    searchSuggestions: MutableState<Boolean>,
    sharedWater: MutableState<MapWater?>,
    activeLake: MutableState<Lake?>,
    about1226: MutableState<Boolean>
) {
    // Closing the menu before navigating keeps the dropdown from staying open; "catch" is the
    // second target string.
    DropdownMenuItem(text = { Text(strings134(settings).catchJournal) }, onClick = { quickMenu134.value=false; navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "journal", "catch") })
    // Differs from the item above only in its label and the "start" string.
    DropdownMenuItem(text = { Text(strings134(settings).createTrip) }, onClick = { quickMenu134.value=false; navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "journal", "start") })
}
