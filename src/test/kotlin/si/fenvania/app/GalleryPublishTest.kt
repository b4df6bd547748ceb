package si.fenvania.app

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The gallery editor's path: a picked photo is uploaded, the new order is kept as a draft, previewed and published.
@RunWith(RobolectricTestRunner::class)
class GalleryPublishTest {
    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    private fun jpeg(width: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun draftedOrderIsPublishedAndLeavesNothingPending() = runBlocking {
        val api = SupabaseApi().apply { configureLocal(ApplicationProvider.getApplicationContext()) }
        val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token
        val fields = mapOf("lake_id" to "1", "caught_at" to "2024-06-01T06:30:00Z", "fish_species" to "Krap")
            .mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val id = api.saveCatch(auth, fields, MultipartBody.Part.createFormData("image", "fish.jpg", jpeg(80).toRequestBody("image/jpeg".toMediaType())))
            .getValue("id")
        val stored = api.media134(auth, "photos", mapOf("id" to id))

        val added = api.uploadPhoto(auth, api.journalOwner134(auth), jpeg(120))
        val order = listOf(added) + rows(stored, "photos").map { it.asJsonObject }
        api.galleryDraft134(auth, id, stored["revision134"].asLong, order)
        val preview = api.galleryPreview134(auth, id)
        assertEquals(order.map { str(it, "photo_path") }, rows(preview, "photos").map { str(it.asJsonObject, "photo_path") })
        api.galleryConfirm134(auth, id, stored["revision134"].asLong, str(preview, "request_id"))

        assertNull(api.galleryState134(auth, id))
        assertEquals(order.map { str(it, "photo_path") }, rows(api.media134(auth, "photos", mapOf("id" to id)), "photos").map { str(it.asJsonObject, "photo_path") })
    }
}
