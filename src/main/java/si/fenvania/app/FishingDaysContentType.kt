/*
 * Maps a list index to a content type by applying contentType to items[index], so an out-of-range
 * index throws.
 */
package si.fenvania.app

import com.google.gson.JsonObject

internal class FishingDaysContentType(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
