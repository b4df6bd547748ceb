package si.fenvania.app

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * True while the backend asks to show the test-period notice; UpdateGate provides it from the
 * release check.
 */
val LocalTestNotice1226 = staticCompositionLocalOf { false }
