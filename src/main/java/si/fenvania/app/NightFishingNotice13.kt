package si.fenvania.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The catalog's night-fishing rule for the water; nothing is shown while the rule is unknown.
@Composable
fun NightFishingNotice13(water: MapWater) {
    val rule = water.nightFishing ?: return
    Column {
        Text(tr(if (rule.allowed) "Nočni ribolov je dovoljen." else "Nočni ribolov ni dovoljen."), style = MaterialTheme.typography.labelMedium)
        if (rule.note.isNotBlank()) Text(rule.note, style = MaterialTheme.typography.bodySmall)
    }
}
