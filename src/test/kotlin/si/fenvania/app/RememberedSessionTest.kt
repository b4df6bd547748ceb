package si.fenvania.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RememberedSessionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun savesOnlyOnceEnabledAndEveryStoreSeesTheLatestPair() {
        val session = RememberedSession(context)
        session.save("ana@example.si", "refresh-1")
        assertNull(session.read())

        session.enable()
        session.save("ana@example.si", "refresh-1")
        // A rotated token replaces the stored one, also for a store made later.
        session.save("ana@example.si", "refresh-2")
        assertEquals("ana@example.si" to "refresh-2", RememberedSession(context).read())
    }
}
