package si.fenvania.app

import org.json.JSONObject

/**
 * Whether a catalog water allows night fishing, with the catalog's note on its conditions (blank
 * when there is none).
 */
data class NightFishingRule13(val allowed: Boolean, val note: String = "")

/**
 * Reads the row's "night_fishing" object. A row without one, or whose "allowed" is not a JSON
 * boolean, has no known rule and gives null. A note that is not a string counts as none.
 */
fun parseNightFishing13(row: JSONObject): NightFishingRule13? {
    val rule = row.optJSONObject("night_fishing") ?: return null
    val allowed = rule.opt("allowed") as? Boolean ?: return null
    return NightFishingRule13(allowed, rule.opt("note") as? String ?: "")
}
