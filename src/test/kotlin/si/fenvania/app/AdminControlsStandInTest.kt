/*
 * Logs in as admin through SupabaseApi and saves an ad through the v12 save_ad action, then checks
 * that the public config lists it. After all ads are switched off, admin_data's controls must
 * carry all_ads_disabled and config must list no ads.
 */
package si.fenvania.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The admin's switches through the app's own SupabaseApi, against the stand-in's rd_v12 (stubs/).
@RunWith(RobolectricTestRunner::class)
class AdminControlsStandInTest {
    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun allAdsOffEmptiesTheAdsOfEveryoneAndShowsInAdminData() = runBlocking {
        val api = SupabaseApi()
        val auth = "Bearer " + api.login(Credentials("admin@fenvania.test", "Admin-geslo-1")).access_token
        api.v12(auth, "save_ad", mapOf("id" to "", "enabled" to true, "photo_path" to "a/ad.jpg", "target_url" to "https://www.gov.si/", "label" to "Ribe"))
        // config is read with a null auth, so this is the list an anonymous caller gets.
        assertEquals("Ribe", api.v12(null, "config").asJsonObject.rows("ads")[0].asJsonObject.str("label"))

        api.setAllAdsDisabled(auth, true)

        assertTrue(api.v12(auth, "admin_data").asJsonObject.getAsJsonObject("controls").flag("all_ads_disabled"))
        assertEquals(0, api.v12(null, "config").asJsonObject.rows("ads").size())
    }
}
