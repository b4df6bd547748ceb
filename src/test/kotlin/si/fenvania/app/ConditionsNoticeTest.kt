package si.fenvania.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import si.fenvania.stubs.Stubs
import si.fenvania.stubs.web.WebClock

// Waits for MainActivity (Notices1224 opens it): merge once Notices1224 leaves build-exclude.txt.
// The hourly condition check for the notice water: ARSO's warning for its region becomes one weather notification.
@RunWith(RobolectricTestRunner::class)
class ConditionsNoticeTest {
    @Test
    fun theRegionsArsoWarningIsPostedOnceForTheWater() {
        Stubs.start().reset()
        val now = Instant.parse("2025-07-14T10:00:00Z") // the stand-in warns of rain in osrednja Slovenija that day
        WebClock.clock = Clock.fixed(now, ZoneOffset.UTC)
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notices1224.prefs(app).edit().putString("water", "Ljubljanica").putFloat("lat", 46.05f).putFloat("lon", 14.5f)
            .putBoolean("weather", true).apply()

        assertTrue(checkConditions1224(app, OkHttpClient(), now = now))
        assertTrue(checkConditions1224(app, OkHttpClient(), now = now.plusSeconds(600)))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        val title = posted[0].extras.getString(Notification.EXTRA_TITLE)
        val text = posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals("Ljubljanica \u00b7 Opozorilo ARSO", title)
        assertTrue(text, text.contains("ARSO: Oranžno opozorilo za dež za osrednjo Slovenijo. Velja 2025-07-14 06:00"))
        assertFalse(text, text.contains("severozahodno")) // that region has storms the same day
    }
}
