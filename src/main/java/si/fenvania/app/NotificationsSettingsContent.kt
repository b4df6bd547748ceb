/*
 * Draws one switch per notice key, and each switch keeps its own state, seeded from the stored
 * flag. A change writes the flag first, may ask for the runtime permission the feature needs, and
 * then rebuilds either the geofences or the scheduled notices. Below the switches come the stored
 * geofence status, when there is one, and a fixed note.
 */
package si.fenvania.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The notices section of account settings. Each switch is the flag that Notices1224 and
 * WaterGeofences1224 read from their prefs; after a change the work and the fences are rebuilt
 * from the stored flags.
 */
internal val notificationsSettingsContent: @Composable ColumnScope.() -> Unit = {
    val context = LocalContext.current
    val prefs = remember(context) { Notices1224.prefs(context) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    listOf(
        "weather" to "Vremenska opozorila za izbrano vodo",
        "dawn" to "Opomnik ob zori",
        "dusk" to "Opomnik ob mraku",
        "tracking" to "Zaznavanje vode v ozadju"
    ).forEach { (key, label) ->
        val on = remember(key) { mutableStateOf(prefs.getBoolean(key, false)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flag is written with apply, which updates the in-memory prefs at once, so the
            // rebuild calls right after it already read the new value. The permission result is
            // not awaited, and the rebuild runs immediately.
            Switch(
                checked = on.value,
                onCheckedChange = {
                    on.value = it
                    prefs.edit().putBoolean(key, it).apply()
                    if (key == "tracking") {
                        // Fences need the background location; without it they stay unregistered.
                        if (it && Build.VERSION.SDK_INT >= 29) permission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        WaterGeofences1224.rebuild(context)
                    } else {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33. Switching
                        // off, or running on an older system, requests nothing.
                        if (it && Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        // Any change to weather, dawn or dusk runs all three refreshes, not only
                        // the one that matches the changed key.
                        Notices1224.schedule(context)
                        Notices1224.refreshConditions(context)
                        Notices1224.refreshSolar(context)
                    }
                }
            )
            // Only the label is translated; the key stays the stored pref name.
            Text(tr(label), modifier = Modifier.padding(start = 8.dp))
        }
    }
    // The last message the geofence worker and receiver stored.
    val geoStatus = prefs.getString("geo-status", "").orEmpty()
    if (geoStatus.isNotBlank()) Text(tr(geoStatus))
    Text(
        tr("Obvestila veljajo za vodo, ki je nazadnje izbrana na zemljevidu."),
        style = MaterialTheme.typography.bodySmall
    )
}
