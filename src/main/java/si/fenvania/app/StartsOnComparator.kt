/*
 * Orders objects by their starts_on text, using date instead when starts_on is blank.
 */
package si.fenvania.app

import com.google.gson.JsonObject

internal class StartsOnComparator : Comparator<JsonObject> {
 override fun compare(a: JsonObject, b: JsonObject): Int =
  compareValues(a.str("starts_on").ifBlank { a.str("date") }, b.str("starts_on").ifBlank { b.str("date") }) }
