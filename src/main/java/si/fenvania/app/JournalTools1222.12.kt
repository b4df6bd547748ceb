package si.fenvania.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// Small functions that store a new value into a Compose state holder for the journal screens.

fun setEditCatch1222Text144(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text147(state: MutableState<String>, value: String) {
	state.value = value
}

/**
 * A null pair is stored as it is, which empties the state instead of keeping the previous pair.
 */
fun setEditCatch1222Pair150(state: MutableState<Pair<Map<String, Any>, String>?>, pair: Pair<Map<String, Any>, String>?) {
	state.value = pair
}

fun setEditCatch1222Text154(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text157(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text160(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text163(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text166(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text169(state: MutableState<String>, value: String) {
	state.value = value
}

fun setEditCatch1222Text178(state: MutableState<String>, value: String) {
	state.value = value
}

/**
 * Null clears the held object, so readers must handle the absent case.
 */
private fun setShareCatch1222Json187(state: MutableState<JsonObject?>, obj: JsonObject?) {
	state.value = obj
}

fun setShareCatch1222Text190(state: MutableState<String>, value: String) {
	state.value = value
}

fun setShareCatch1222Text193(state: MutableState<String>, value: String) {
	state.value = value
}

fun setPublicJournalTools1222Text201(state: MutableState<String>, value: String) {
	state.value = value
}

private fun setPublicJournalTools1222Map204(state: MutableState<Map<String, String>?>, map: Map<String, String>?) {
	state.value = map
}

fun setPublicJournalTools1222Filter209(state: MutableState<JournalFilter1222>, filter: JournalFilter1222) {
	state.value = filter
}

/**
 * Compose sees only this assignment. If the passed list is later changed in place through another
 * reference, readers are not told, so each update needs a new list.
 */
private fun setPublicJournalTools1222List212(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

private fun setPublicJournalTools1222List215(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

private fun setPublicJournalTools1222Lakes218(state: MutableState<List<Lake>>, list: List<Lake>) {
	state.value = list
}

/**
 * Null leaves no lake selected.
 */
fun setPublicJournalTools1222Lake221(state: MutableState<Lake?>, lake: Lake?) {
	state.value = lake
}

private fun setPublicJournalTools1222Text224(state: MutableState<String>, value: String) {
	state.value = value
}

fun setPublicJournalTools1222Json233(state: MutableState<JsonObject?>, obj: JsonObject?) {
	state.value = obj
}

/**
 * The same rule holds for every List, Set and Map setter here: hand in a new collection rather
 * than editing the one already stored.
 */
private fun setFavoriteWaters1222Lakes268(state: MutableState<List<Lake>>, list: List<Lake>) {
	state.value = list
}

fun setFavoriteWaters1222Ids271(state: MutableState<Set<Int>>, set: Set<Int>) {
	state.value = set
}

private fun setFavoriteWaters1222Text277(state: MutableState<String>, value: String) {
	state.value = value
}

fun setFavoriteWaters1222Text280(state: MutableState<String>, value: String) {
	state.value = value
}

fun setAccountTools1222List297(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

fun setAccountTools1222List300(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

fun setAccountTools1222List303(state: MutableState<List<JsonObject>>, list: List<JsonObject>) {
	state.value = list
}

/**
 * The count is stored unchecked, so zero or negative values pass straight through.
 */
fun setAccountTools1222Count306(state: MutableState<Int>, count: Int) {
	state.value = count
}

fun setAccountTools1222Text309(state: MutableState<String>, value: String) {
	state.value = value
}

private fun setAccountTools1222Json312(state: MutableState<JsonObject?>, obj: JsonObject?) {
	state.value = obj
}

fun setReportProblem1222Text336(state: MutableState<String>, value: String) {
	state.value = value
}

/**
 * Null clears the held Uri.
 */
fun setReportProblem1222Uri339(state: MutableState<Uri?>, uri: Uri?) {
	state.value = uri
}

fun setReportProblem1222Text348(state: MutableState<String>, value: String) {
	state.value = value
}
