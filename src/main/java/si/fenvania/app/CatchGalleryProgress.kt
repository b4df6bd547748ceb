/*
 * Writes upload progress into status as a 1-based position over the total plus a percentage. A
 * size of 0 is treated as 1, which avoids dividing by zero.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

fun catchGalleryProgressStatus(
    index: Int,
    total: Int,
    loaded: Long,
    size: Long,
    status: MutableState<String>
) {
    status.value =
        tr("Nalaganje fotografije") + " " + (index + 1) + "/" + total + " · " +
            (loaded * 100 / size.coerceAtLeast(1L)) + " %"
}
