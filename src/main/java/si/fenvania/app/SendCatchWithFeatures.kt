/*
 * Computes visual features of the saved catch photo and sends them, with the catch id and a model
 * name, to the features endpoint.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri

internal suspend fun sendCatchWithFeatures(
    sharedService: SupabaseApi,
    auth: String,
    savedCatch: Map<String, Int>,
    context: Context,
    savedPhoto: Uri
) {
    // Failures are caught and ignored; the upload is best effort.
    runCatching {
        // A missing id key throws here, so nothing is sent.
        val fields = mapOf(
            "catch_id" to savedCatch.getValue("id"),
            "features" to visualFeatures(context, savedPhoto),
            "model" to "mobilenet-v3-small-v1"
        )
        sharedService.v12(auth, "features", fields)
    }
}
