/*
 * Checks whether the catalog should be forced shut and, if so, navigates back to the "map"
 * destination through navigate132. The function takes every screen state holder that navigate132
 * needs. In every other case it does nothing.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private suspend fun MapHomeOpenCatalogEffect(
    settings: RuntimeSettings,
    catalogOpen: MutableState<Boolean>,
    exits134: ExitCoordinator134,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    quickJournal134: JournalAction134,
    waterExpanded: MutableState<Boolean>,
    waterMinimized: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    userSearchGeneration: MutableIntState,
    searchSuggestions: MutableState<Boolean>,
    sharedWater: MutableState<MapWater?>,
    activeLake: MutableState<Lake?>,
    about1226: MutableState<Boolean>,
    statistics134: MutableState<Boolean>,
    form: MutableState<Boolean>,
    personalJournal1222: MutableState<Boolean>,
    catalogReset132: MutableIntState,
) {
    // Both conditions must hold. The setting has no effect while the catalog is closed, and an
    // open catalog is left alone while the setting is off.
    if (settings.hide_catalog && catalogOpen.value) {
        // The argument order is navigate132's own and differs from this function's parameters:
        // catalogOpen sits between about1226 and statistics134. The final string names the target.
        navigate132(settings, exits134, focusManager, keyboard, quickJournal134, waterExpanded, waterMinimized, fullscreen, userSearchGeneration, searchSuggestions, sharedWater, activeLake, about1226, catalogOpen, statistics134, form, personalJournal1222, catalogReset132, "map")
    }
}
