/*
 * Wraps content in the current Material theme with shrunken text and a 12dp extraSmall corner
 * radius.
 */
package si.fenvania.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

@Composable
internal fun Journal134Theme(content: @Composable () -> Unit) {
    val base = MaterialTheme.typography
    val colors = MaterialTheme.colorScheme
    val shapes = MaterialTheme.shapes.copy(extraSmall = RoundedCornerShape(12.dp))
    // Color scheme and the other shapes are passed through unchanged.
    MaterialTheme(colorScheme = colors, shapes = shapes, typography = base.copy(
        titleLarge = base.titleLarge.compact(),
        titleMedium = base.titleMedium.compact(),
        titleSmall = base.titleSmall.compact(),
        bodyLarge = base.bodyLarge.compact(),
        bodyMedium = base.bodyMedium.compact(),
        bodySmall = base.bodySmall.compact(),
        labelLarge = base.labelLarge.compact(),
        labelMedium = base.labelMedium.compact(),
        labelSmall = base.labelSmall.compact()
    ), content = content)
}

/**
 * Scales size and line height to 75% with floors of 12sp and 16sp. For example, 22sp becomes
 * 16.5sp, and 14sp becomes 12 rather than 10.5.
 */
private fun TextStyle.compact() = copy(
    fontSize = max(12f, fontSize.value * .75f).sp,
    lineHeight = max(16f, lineHeight.value * .75f).sp
)
