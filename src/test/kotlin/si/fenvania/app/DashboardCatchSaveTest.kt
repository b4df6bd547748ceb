/*
 * Builds the catch form's field set from raw form input, saves it twice through saveDashboardCatch
 * with the same photo file, and compares the one stored row with the input. The random UUID passed
 * last to dashboardCatchFields stays fixed across both saves. The second save returning the first
 * id shows that the pair counts as one save.
 */
package si.fenvania.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The catch form's save: the form's values become the catch's fields, and a repeated save of one form sends no second catch.
@RunWith(RobolectricTestRunner::class)
class DashboardCatchSaveTest {
    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun formIsSavedOnceWithItsValues() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A real 90×60 bitmap is compressed into the cache directory, so the save has a readable
        // image file behind its Uri.
        val photo = File(context.cacheDir, "catch.jpg").apply {
            outputStream().use { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val api = SupabaseApi()
        val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
        val fields = dashboardCatchFields(
            Lake(1, "Blejsko jezero"), catchInstant122("2024-06-01", "08:30", null, null), " Krap ", "2,5", "", "", "",
            "46.36", "14.09", null, ContextData(null, null, 18.5, 60.0, 1013.0, 1), null, null, "", "", false, false, true, false,
            UUID.randomUUID().toString()
        )

        val id = saveDashboardCatch(api, auth, context, Uri.fromFile(photo), fields).getValue("id")
        assertEquals(id, saveDashboardCatch(api, auth, context, Uri.fromFile(photo), fields).getValue("id"))

        val saved = api.catches(auth).single()
        // The local 08:30 on 1 June becomes 06:30 UTC, " Krap " is trimmed, the comma decimal
        // "2,5" becomes 2.5, the blank length becomes null, and the temperature comes from the
        // ContextData.
        assertEquals(
            listOf<Any?>(id, 1, "2024-06-01T06:30:00Z", "Krap", 2.5, null, 18.5, "legacy-private"),
            listOf(saved.id, saved.lake_id, saved.caught_at, saved.fish_species, saved.weight_kg, saved.length_cm, saved.temperature_c, saved.publication_policy)
        )
    }
}
