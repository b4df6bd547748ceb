/*
 * Maps a list index to a non-null key by applying key to items[index].
 */
package si.fenvania.app

import com.google.gson.JsonObject

internal class FishingDaysItemKey(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
