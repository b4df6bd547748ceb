package si.fenvania.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// Account jobs against the stand-in: register with the consents, recover a password, restore a remembered login.
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var stubs: Stubs

    @Before
    fun startStandIns() {
        stubs = Stubs.start()
        stubs.reset()
    }

    @Test
    fun registrationNeedsBothConsentsAndGivesASession() = runBlocking {
        val api = SupabaseApi()
        try {
            api.register(Credentials("nov@fenvania.test", "Novo-geslo-1", terms_accepted = true)); fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("Sprejmi pogoje in potrdi seznanitev s politiko zasebnosti.", e.message)
        }
        val token = api.register(Credentials("nov@fenvania.test", "Novo-geslo-1", true, true))
        assertEquals("nov@fenvania.test", api.accountEmail("Bearer ${token.access_token}"))
    }

    @Test
    fun recoveryMailsOnlyAnExistingAccount() = runBlocking {
        val busy = mutableStateOf(false)
        val status = mutableStateOf("")
        V1AppRecoverPassword(busy, mutableStateOf(SupabaseApi()), mutableStateOf(" user@fenvania.test "), status).run()
        assertTrue(status.value.startsWith("Če je naslov registriran"))
        V1AppRecoverPassword(busy, mutableStateOf(SupabaseApi()), mutableStateOf("nihce@fenvania.test"), status).run()
        assertEquals(listOf("user@fenvania.test"), stubs.supabase.project.mails.map { it["to"].asString })
    }

    @Test
    fun rememberedLoginIsRestoredAtStart() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        NoticeSession1224.clear()
        assertNull(NoticeSession1224.restore(context))
        val saved = RememberedSession(context)
        saved.enable()
        val api = SupabaseApi()
        api.rememberRotation { saved.save("user@fenvania.test", it) }
        api.login(Credentials("user@fenvania.test", "Ribic-geslo-1"))
        NoticeSession1224.clear()
        val restored = NoticeSession1224.restore(context)
        assertNotNull(restored)
        assertEquals("user@fenvania.test", restored!!.email)
        assertEquals("Ribič Jure", restored.service.nickname("Bearer ${restored.token.access_token}"))
    }
}
