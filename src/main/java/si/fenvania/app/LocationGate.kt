/*
 * Shows the given content only when location permission is held and the device location service is
 * on, or after the user chooses to skip; otherwise it shows a full-screen prompt. Permission and
 * service state are read on first composition, read again when the permission request returns, and
 * read again on every ON_RESUME. That last read means changes the user makes in system settings
 * apply as soon as they come back. The prompt's main button picks its action from this state:
 * request permission, open the app's details settings, or open the location source settings.
 */
package si.fenvania.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun LocationGate(activity: ComponentActivity, content: @Composable () -> Unit) {
    // Either grant is enough, so an approximate-only grant from the dialog still passes the gate.
    fun permitted() = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // From API 28 the service has a single on/off flag; on older versions it counts as on if
    // either the GPS or the network provider is enabled.
    fun enabled(): Boolean {
        val manager = activity.getSystemService(LocationManager::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    // These use plain remember, so a recreated activity reads them fresh from the system instead
    // of restoring old values.
    var granted by remember { mutableStateOf(permitted()) }
    var serviceOn by remember { mutableStateOf(enabled()) }
    // This flag is saved across recreation. The button needs it because
    // shouldShowRequestPermissionRationale is false both before the first request and after a
    // permanent denial.
    var askedBefore by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The result map is ignored and state is read from the system instead. If permission is
        // now held but the service is off, the user goes straight to location settings.
        granted = permitted(); serviceOn = enabled(); askedBefore = true
        if (granted && !serviceOn) activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
    // The observer is removed on dispose, so it never outlives this composition or a replaced
    // activity.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { granted = permitted(); serviceOn = enabled() }
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }
    // Once set, this keeps the prompt away for the rest of the saved state, even if permission is
    // never granted.
    var skipped by rememberSaveable { mutableStateOf(false) }
    // If permission is revoked while the app is backgrounded, the next resume clears granted and
    // the prompt comes back, unless skipped is set.
    if (skipped || (granted && serviceOn)) {
        content()
        return
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(tr("Lokacija po tvoji izbiri"), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(16.dp))
            Text(tr("S približno lokacijo prikažemo zoro in mrak ter okoliške vode. V ozadju ne sledimo tvojemu gibanju. Nadaljuješ lahko tudi brez lokacije in vodo izbereš ročno. Pozneje uporabi gumb Moja lokacija."))
            Spacer(Modifier.height(24.dp))
            AppButton13(onClick = {
                if (!granted) {
                    // Once asked and the system won't show the dialog again, only the app settings can grant it
                    if (askedBefore && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)))
                    } else { askedBefore = true; launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
                } else activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }, modifier = Modifier.widthIn(min = 220.dp).heightIn(min = 48.dp)) { Text(tr("Omogoči lokacijo")) }
            TextButton({ skipped = true }, Modifier.heightIn(min = 48.dp)) { Text(tr("Nadaljuj brez lokacije")) }
            Spacer(Modifier.height(16.dp)); LegalLinks()
        }
    }
}
