package si.fenvania.app

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The terms and the privacy policy open from the app's assets, as the location and legal gates show them.
@RunWith(RobolectricTestRunner::class)
class LegalLinksTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun termsAndPrivacyOpenFromAssets() {
        compose.setContent { LegalLinks() }
        compose.onNodeWithText("Pogoji uporabe").performClick()
        compose.onNodeWithText("Za vnose, fotografije", substring = true).assertExists()
        compose.onNodeWithText("Zapri").performClick()
        compose.onNodeWithText("Politika zasebnosti").performClick()
        compose.onNodeWithText("V ozadju jo uporabimo le, ko vklopiš zaznavanje vode v ozadju", substring = true).assertExists()
    }
}
