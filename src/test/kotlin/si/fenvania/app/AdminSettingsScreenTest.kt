/*
 * Composes AdminSettingsScreen on its own with default RuntimeSettings and records its onSave and
 * onClose callbacks; no backend is involved. One tap on the catalog visibility switch followed by
 * saving must hand over a single settings object. Leaving through the back button must then show
 * the exit dialog first, and only discarding closes the screen, exactly once.
 */
package si.fenvania.app

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The admin settings collect every edit in one draft: saving hands the whole draft on, and leaving with an edited draft asks first.
@RunWith(RobolectricTestRunner::class)
class AdminSettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun editsSaveAsOneDraftAndLeavingAsksFirst() {
        val saved = mutableListOf<RuntimeSettings>()
        var closed = 0
        compose.setContent { AdminSettingsScreen(RuntimeSettings(), busy = false, status = "", service = SupabaseApi(), token = "", api = SupabaseApi(), onClose = { closed++ }, onOpenV12Admin = {}, onSave = { saved += it }) }
        compose.onNodeWithTag("catalog-visibility134").performClick()
        compose.onNodeWithText("Shrani nastavitve").performScrollTo().performClick()
        // Equality with defaults changed only in hide_catalog means the draft carries no other
        // edit.
        assertEquals(listOf(RuntimeSettings(hide_catalog = true)), saved)
        compose.onNodeWithText("‹ Admin").performClick()
        compose.onNodeWithText("Izhod iz obrazca").assertExists()
        // The back tap alone must not close the screen while the dialog is open.
        assertEquals(0, closed)
        compose.onNodeWithText("Zavrzi spremembe").performClick()
        assertEquals(1, closed)
    }
}
