/*
 * Wraps composable content in a full-size Material 3 Surface coloured from the given scheme's
 * background and onBackground, with no tonal or shadow elevation. The class is itself a composable
 * lambda, so an instance can be passed wherever content is expected.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppAppearanceSurface(
    private val scheme: ColorScheme,
    private val content: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = scheme.background,
            contentColor = scheme.onBackground,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            content = content
        )
    }
}
