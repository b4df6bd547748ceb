/*
 * Copies map view, saved-search, planner and catch-filter preferences into a JsonObject and writes
 * them back from one. Map and search settings live in SharedPreferences files named from the
 * address and account in the "connection" file, while planner ids use a file named from the owner
 * argument. Backup omits any section whose source keys are absent, and restore checks each value
 * again and only fills keys the device lacks, so existing settings are kept. Restore commits the
 * map file first, then searches, then planner ids.
 */
package si.fenvania.app

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.abs

/**
 * The owner is the hash code of "address|account", so changing either value selects a different
 * water-points file.
 */
private fun backupMapPrefs134(context: Context): SharedPreferences {
    val connection = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
    val owner = "${connection.getString("address", "")}|${connection.getString("account", "")}".hashCode()
    return context.getSharedPreferences("water-points-$owner", Context.MODE_PRIVATE)
}
/**
 * Unlike the map file, the account is lowercased before digesting, so accounts differing only in
 * letter case share one search file.
 */
private fun backupSearchPrefs134(context: Context): SharedPreferences {
    val connection = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
    val owner = "${connection.getString("address", "") ?: ""}|${(connection.getString("account", "") ?: "").lowercase()}"
    return context.getSharedPreferences("rd-water-search134-${DiskCache1224.digest(owner)}", Context.MODE_PRIVATE)
}
/**
 * Keeps positive whole numbers in first-seen order, drops duplicates and caps the list at 12; e.g.
 * [3, 3.5, -1, "7", 3, 8] gives [3, 8]. The abs check rejects NaN and infinities, and an element
 * whose conversion throws is dropped rather than failing the restore.
 */
private fun recentBackupIds134(value: JsonElement?): List<Int> = if (value != null && value.isJsonArray) value.asJsonArray.mapNotNull { element ->
    runCatching {
        val number = element.isJsonPrimitive
                && element.asJsonPrimitive.isNumber
                && abs(element.asDouble) <= Double.MAX_VALUE
                && element.asDouble == element.asInt.toDouble()
                && element.asInt > 0
        element.takeIf { number }?.asInt
    }.getOrNull()
}.distinct().take(12) else emptyList()
/**
 * Reads at most the first 100 elements. A row is dropped if it is not an object, its key is blank
 * or over 2048 characters, or its query is blank or over 120 characters. The rest pass through
 * recentSearches134 and are written as key/query objects.
 */
private fun normalizedSearchesBackup134(value: JsonElement?): JsonArray {
    val rows = if (value != null && value.isJsonArray) value.asJsonArray.take(100).mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject?.let { row ->
            // Primary key wins; id only fills an empty primary key.
            val id = row.str("key").ifBlank { row.str("id") }
            id.takeIf { value ->
                value.isNotBlank() && value.length <= 2048
            }?.takeIf { row.str("query").isNotBlank() && row.str("query").length <= 120 }
                ?.let { WaterSearch134(it, row.str("query")) }
        }
    } else emptyList()
    return JsonArray().also { array ->
        recentSearches134(rows).forEach { search ->
            array.add(JsonObject().apply { addProperty("key", search.id); addProperty("query", search.query) })
        }
    }
}
fun backupPreferences134(context: Context, owner: String): JsonObject = JsonObject().apply {
    val map = backupMapPrefs134(context)
    val value = JsonObject()
    // Strings are truncated, not rejected: lastKey keeps up to 2048 characters, every other field
    // up to 255.
    listOf("view-search" to "query", "filter-type" to "type", "filter-regime" to "regime", "filter-manager" to "manager", "view-selected" to "lastKey").forEach { (key, outputKey) ->
        if (map.contains(key)) value.addProperty(outputKey, map.getString(key, "").orEmpty().take(if (outputKey == "lastKey") 2048 else 255))
    }
    if (map.contains("radius")) value.addProperty("radius", map.getInt("radius", 10))
    if (map.contains("view-zoom")) value.addProperty("zoom", map.getFloat("view-zoom", 8f))
    // The center needs both coordinates. NaN, infinite or out-of-range values (latitude beyond
    // ±85, longitude beyond ±180) leave it out.
    if (map.contains("view-lat") && map.contains("view-lon")) {
        val lat = map.getFloat("view-lat", 46.12f).toDouble()
        val lon = map.getFloat("view-lon", 14.83f).toDouble()
        if (abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE && abs(lat) <= 85.0 && abs(lon) <= 180.0) {
            value.add("center", JsonArray().apply { add(lat); add(lon) })
        }
    }
    if (value.size() > 0) add("map134", value)
    backupSearchPrefs134(context).takeIf { prefs -> prefs.contains("rows") }?.let { prefs ->
        add("searches134", normalizedSearchesBackup134(runCatching { JsonParser.parseString(prefs.getString("rows", "[]")) }.getOrNull()))
    }
    // The comma list is parsed leniently: "4,x,-2,4,9" becomes [4, 9], with at most 12 ids kept.
    context.getSharedPreferences("planner134-${DiskCache1224.digest(owner)}", Context.MODE_PRIVATE).takeIf { prefs -> prefs.contains("recent") }?.let { prefs ->
        val recent = prefs.getString("recent", "").orEmpty().split(',').mapNotNull { it.toIntOrNull()?.takeIf { id -> id > 0 } }.distinct().take(12)
        add("recent_planned_waters134", JsonArray().apply { recent.forEach { add(it) } })
    }
    // Only "", "with" or "without" is backed up; any other stored value is skipped.
    map.getString("catch-filter", null)?.takeIf { it in listOf("", "with", "without") }?.let { addProperty("catch_filter134", it) }
}
fun restorePreferences134(context: Context, value: JsonObject, owner: String) {
    val map = backupMapPrefs134(context); val editor = map.edit()
    val legacy = value["map134"]?.takeIf { it.isJsonObject }?.asJsonObject
    if (legacy != null) {
        // Type must be one of the four listed values, and regime must be empty or in
        // FishingCategories13. Other strings pass within the same length limits that backup
        // applies.
        listOf("query" to "view-search", "type" to "filter-type", "regime" to "filter-regime", "manager" to "filter-manager", "lastKey" to "view-selected").forEach { (key, prefKey) ->
            legacy[key]?.takeIf { !map.contains(prefKey) && it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.let { text ->
                val valid = when (key) {
                    "type" -> text in listOf("", "stoječa", "tekoča", "morje")
                    "regime" -> text.isEmpty() || text in FishingCategories13
                    else -> text.length <= if (key == "lastKey") 2048 else 255
                }
                if (valid) editor.putString(prefKey, text)
            }
        }
        // Radius is accepted only as 5, 10, 25 or 50, so 10.0 restores as 10 while 12 is ignored.
        legacy["radius"]?.takeIf { !map.contains("radius") && it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asDouble in listOf(5.0, 10.0, 25.0, 50.0) }?.let { editor.putInt("radius", it.asInt) }
        legacy["zoom"]?.takeIf { !map.contains("view-zoom") && it.isJsonPrimitive && it.asJsonPrimitive.isNumber && abs(it.asDouble) <= Double.MAX_VALUE && it.asDouble in 6.0..19.0 }?.let { editor.putFloat("view-zoom", it.asFloat) }
        // The center is restored only when neither coordinate is stored, and only from two finite
        // numbers within the bounds used by backup.
        legacy["center"]?.takeIf { !map.contains("view-lat") && !map.contains("view-lon") && it.isJsonArray && it.asJsonArray.size() == 2 && it.asJsonArray.all { value -> value.isJsonPrimitive && value.asJsonPrimitive.isNumber && abs(value.asDouble) <= Double.MAX_VALUE } }?.let {
            val lat = it.asJsonArray[0].asDouble; val lon = it.asJsonArray[1].asDouble
            if (abs(lat) <= 85.0 && abs(lon) <= 180.0) editor.putFloat("view-lat", lat.toFloat()).putFloat("view-lon", lon.toFloat())
        }
    }
    // An empty catch filter is never restored, only "with" or "without".
    if (!map.contains("catch-filter")) value.str("catch_filter134").takeIf { it in listOf("with", "without") }?.let { editor.putString("catch-filter", it) }
    // check throws if the synchronous commit fails, which also stops the search and planner
    // restore below.
    check(editor.commit())
    val searchPrefs = backupSearchPrefs134(context)
    if (!searchPrefs.contains("rows")) value["searches134"]?.takeIf { it.isJsonArray }?.let {
        // Backup rows carry "key", but the stored rows are written with "id", so each row is
        // renamed before saving.
        val rows = normalizedSearchesBackup134(value["searches134"]).onEach { row -> row.asJsonObject.addProperty("id", row.asJsonObject.str("key")); row.asJsonObject.remove("key") }
        check(searchPrefs.edit().putString("rows", rows.toString()).commit())
    }
    val plannerPrefs = context.getSharedPreferences("planner134-${DiskCache1224.digest(owner)}", Context.MODE_PRIVATE)
    if (!plannerPrefs.contains("recent")) value["recent_planned_waters134"]?.takeIf { it.isJsonArray }?.let {
        // The ids are stored as the comma-joined text that backup parses, so [4, 9] becomes "4,9".
        check(plannerPrefs.edit().putString("recent", recentBackupIds134(value["recent_planned_waters134"]).joinToString(",")).commit())
    }
}
