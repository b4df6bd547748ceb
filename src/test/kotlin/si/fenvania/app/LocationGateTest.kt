/*
 * Renders LocationGate around a placeholder "Zemljevid" text inside a bare ComponentActivity and
 * checks when that content gets through. With nothing granted, the gate's prompt stands in front,
 * and its skip button lets the content show. With fine location granted and the location manager
 * switched on through Robolectric shadows, the content is there at once. The grant and the switch
 * are made before setContent, so the gate finds them already in place when it first composes.
 */
package si.fenvania.app

import android.Manifest
import android.app.Application
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The location gate: asked first, skippable, and passed at once with permission and location on.
@RunWith(RobolectricTestRunner::class)
class LocationGateTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun withoutPermissionTheGateAsksAndCanBeSkipped() {
        compose.setContent { LocationGate(compose.activity) { Text("Zemljevid") } }
        compose.onNodeWithText("Lokacija po tvoji izbiri").assertExists()
        compose.onNodeWithText("Zemljevid").assertDoesNotExist()
        compose.onNodeWithText("Nadaljuj brez lokacije").performClick()
        compose.onNodeWithText("Zemljevid").assertExists()
    }

    @Test
    fun withPermissionAndLocationOnTheContentShowsAtOnce() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        compose.setContent { LocationGate(compose.activity) { Text("Zemljevid") } }
        compose.onNodeWithText("Zemljevid").assertExists()
    }
}
