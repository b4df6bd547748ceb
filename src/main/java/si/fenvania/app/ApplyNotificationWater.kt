/*
 * Turns a notification payload into a catch-notice id and stores its timestamp, so repeated calls
 * with the same notification leave the open notice alone.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

// Opens the catch notice once per notification timestamp.
internal fun applyNotificationWater(
    notificationWater: Pair<String, Long>?,
    handledCatchNotice: MutableState<Long?>,
    noticeCatch: MutableState<Int?>
) {
    catchNoticeId1224(notificationWater?.first)?.let { noticeId ->
        if (notificationWater?.second != handledCatchNotice.value) {
            noticeCatch.value = noticeId
            // Saving the timestamp last makes later calls with this same pair do nothing.
            handledCatchNotice.value = notificationWater?.second
        }
    }
}
