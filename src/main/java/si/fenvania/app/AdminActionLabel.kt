/*
 * Renders an admin item's label followed by a Slovene on/off marker picked from its enabled flag.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.google.gson.JsonObject

@Composable
internal fun RowScope.AdminActionLabel(item: JsonObject) = Text(str(item, "label") + if (flag(item, "enabled")) " · Vklopljen" else " · Izklopljen")
