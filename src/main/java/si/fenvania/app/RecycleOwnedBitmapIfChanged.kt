/*
 * On dispose, recycles the held bitmap only if it is a different object than original, leaving the
 * source bitmap intact.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

private class RecycleOwnedBitmapIfChanged(
    private val owned: Bitmap?,
    private val original: Bitmap?
) : DisposableEffectResult {
    override fun dispose() {
        if (owned !== original) owned?.recycle()
    }
}
