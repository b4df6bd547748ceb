package si.fenvania.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import com.google.gson.JsonObject

/**
 * Draws one entry of items as a full-width card. The state holders pass through unchanged to the
 * card content, which may update them.
 */
internal class JournalTools1222ItemCard(
    private val items: List<JsonObject>,
    private val service: SupabaseApi,
    private val auth: String?,
    private val full: MutableState<JsonObject?>,
    private val waters: MutableState<List<Lake>>,
    private val chosen: MutableState<Lake?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
            // A tap on the card opens the catch, as the photo does, so a catch whose photo does not
            // load still opens.
            Card({ full.value = item }, Modifier.fillMaxWidth()) {
                PublicJournalCard(item, service, auth, full, waters, chosen)
            }
    }
}
