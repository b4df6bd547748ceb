package si.fenvania.app

import androidx.compose.runtime.MutableState

/**
 * Reading value inside a composable subscribes that scope, so it recomposes when the flag changes;
 * reading it in an event handler only takes the current value.
 */
private fun readMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    // Writing a new value schedules recomposition of every scope that read this state.
    state.value = value
}

internal fun readDatePickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeDatePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTimePickerOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeTimePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTitleText(state: MutableState<String>): String {
    return state.value
}

internal fun readDateText(state: MutableState<String>): String {
    return state.value
}

internal fun readLoadedEntry(state: MutableState<Pair<Map<String, Any>, String>>): Pair<Map<String, Any>, String> {
    return state.value
}

internal fun readTimeText(state: MutableState<String>): String {
    return state.value
}

internal fun readPlaceText(state: MutableState<String>): String {
    return state.value
}

internal fun readSoilText(state: MutableState<String>): String {
    return state.value
}

internal fun readNotesText(state: MutableState<String>): String {
    return state.value
}

internal fun readWeightText(state: MutableState<String>): String {
    return state.value
}

internal fun readLengthText(state: MutableState<String>): String {
    return state.value
}

internal fun readConfirmOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDiscardOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeDiscardOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readStatusText(state: MutableState<String>): String {
    return state.value
}

// Runs the callback only while the discard dialog is closed.
private fun invokeUnlessDiscardOpen(callback: () -> Unit, discardOpen: MutableState<Boolean>) {
    // The flag is read when this runs, not when the callback was created, so a callback arriving
    // while the discard dialog is open is dropped, not queued.
    if (!readDiscardOpen(discardOpen)) {
        callback()
    }
}

/**
 * Same rule as invokeUnlessDiscardOpen: the callback is skipped whenever the discard flag reads
 * true.
 */
private fun invokeUnlessDiscardOpenAlt(callback: () -> Unit, discardOpen: MutableState<Boolean>) {
    if (!readDiscardOpen(discardOpen)) {
        callback()
    }
}
