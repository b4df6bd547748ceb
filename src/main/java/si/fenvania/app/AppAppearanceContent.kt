/*
 * Wraps a composable lambda in an object whose invoke just runs it.
 */
package si.fenvania.app

import androidx.compose.runtime.Composable

internal class AppAppearanceContent(
  private val content: @Composable () -> Unit
) {
  @Composable
  operator fun invoke() {
      this.content()
  }
}
