/*
 * Renders LegalGate alone, wires its accept action to acceptLegal through mutable state holders,
 * and checks that the accept button unlocks only after both toggles are on. After the click the
 * test waits for acceptLegal to set accepted. It then asks the server whether the account has an
 * acceptance stored.
 */
package si.fenvania.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// The legal gate: both confirmations are needed, and accepting stores the acceptance for the account.
@RunWith(RobolectricTestRunner::class)
class LegalGateTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startStandIns() {
        Stubs.start().reset()
    }

    @Test
    fun acceptingBothDocumentsIsStoredForTheAccount() {
        // acceptLegal reads and writes these holders, so the API, token, busy flag, outcome and
        // status text are all MutableStates the test can watch.
        val direct = mutableStateOf(SupabaseApi())
        val token = mutableStateOf(runBlocking { direct.value.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token })
        val busy = mutableStateOf(false)
        val accepted = mutableStateOf(false)
        val status = mutableStateOf("")
        compose.setContent {
            val scope = rememberCoroutineScope()
            // The accept callback launches acceptLegal in the composition's scope; the last
            // callback does nothing here.
            LegalGate(busy.value, status.value, { scope.launch { acceptLegal(busy, direct, token, accepted, status) } }, {})
        }
        compose.onNodeWithText("Sprejmem").assertIsNotEnabled()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Sprejmem").assertIsNotEnabled()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("Sprejmem").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { accepted.value }
        assertTrue(runBlocking { direct.value.hasLegalAcceptance("Bearer ${token.value}") })
    }
}
