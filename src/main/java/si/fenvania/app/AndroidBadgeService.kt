package si.fenvania.app

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * The signed-in angler's badges, worked out from their standing in the public journal (rd_v1222 loyalty):
 * the number of uploaded catches and the Loyalty badge of the first five contributors.
 */
class AndroidBadgeService private constructor(private val service: SupabaseApi) {
    class Badges(val badgesText: String)

    suspend fun right(context: Context, token: String): Badges {
        val own = service.v1222("Bearer $token", "loyalty").asJsonObject
        return Badges(listOfNotNull(tr("Naloženi ulovi") + ": " + own.str("count"), tr("Značka Zvestobe").takeIf { own.flag("loyalty") }).joinToString(" · "))
    }

    companion object {
        fun forContext(context: Context) = AndroidBadgeService(SupabaseApi().apply { configureLocal(context) })
    }
}

@Composable
fun BadgeStrip1222(badge: MutableState<String>) {
    if (badge.value.isNotBlank()) Text(badge.value, style = MaterialTheme.typography.bodySmall)
}

// Works the badges out again; a failure leaves the shown badges as they are.
@Composable
fun BadgeWorkoutButton(service: AndroidBadgeService, token: String, onResult: (AndroidBadgeService.Badges) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    TextButton(onClick = { scope.launch { runCatching { service.right(context, token) }.onSuccess(onResult) } }, enabled = token.isNotBlank()) {
        Text(tr("Osveži značke"))
    }
}
