/*
 * Recycles the held bitmap when its DisposableEffect is disposed; a null bitmap is skipped.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

private class RecycleOwnedBitmap(
    private val owned: Bitmap?
) : DisposableEffectResult {
    override fun dispose() {
        owned?.recycle()
    }
}
