/*
 * Recycles the held bitmap, if any, when the Compose effect is disposed.
 */
package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

class BitmapRecycler(private val image: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        image?.recycle()
    }
}
