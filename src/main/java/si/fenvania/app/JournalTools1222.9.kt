package si.fenvania.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

internal suspend fun loadJournal(
    api: SupabaseApi,
    token: String,
    loading: MutableState<Boolean>,
    filter: MutableState<JournalFilter1222>,
    rows: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    status: MutableState<String>,
    reset: Boolean,
) {
    loading.value = true
    try {
        // The offset is the number of rows already loaded, so an append fetches the next page; a
        // reset starts again from 0.
        val payload = filter.value.payload(if (reset) 0 else rows.value.size)
        val array = api.v1222(token, "public", payload).asJsonArray
        val page = array.map { it.asJsonObject }
        rows.value = if (reset) page else rows.value + page
        // A full page of 100 rows means more may follow.
        hasMore.value = page.size == 100
        status.value = if (rows.value.isEmpty()) "Ni zadetkov." else "${rows.value.size} ${tr("javnih ulovov")}"
    } catch (error: Exception) {
        // On failure, rows and hasMore keep their earlier values, and a null message leaves the
        // status empty.
        status.value = error.message.orEmpty()
    } finally {
        // Clears loading even when the request throws.
        loading.value = false
    }
}

@Composable
fun LoyaltyBadge1222() {
    // Small fish icon: body, tail and eye.
    Canvas(Modifier.padding(start = 6.dp).size(26.dp)) {
        val gold = Color(0xFFEABF42)
        drawOval(gold, topLeft = Offset(size.width * 0.08f, size.height * 0.28f), size = Size(size.width * 0.67f, size.height * 0.45f))
        // The tail starts at 0.65 of the width, inside the body (0.08 to 0.75), so the shapes
        // overlap with no gap.
        val tail = Path().apply {
            moveTo(size.width * 0.65f, size.height * 0.5f)
            lineTo(size.width * 0.98f, size.height * 0.2f)
            lineTo(size.width * 0.98f, size.height * 0.8f)
            close()
        }
        drawPath(tail, gold)
        drawCircle(Color(0xFF2C3319), radius = size.width * 0.04f, center = Offset(size.width * 0.25f, size.height * 0.45f))
    }
}
