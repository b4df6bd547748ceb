/*
 * Sends the selected lake's id and photo to the match endpoint, stores the returned candidates,
 * clears any earlier choice and confirmation, and sets a status that depends on whether candidates
 * came back.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class MatchPhotoAction(
    private val api: Api,
    private val auth: String,
    private val context: Context,
    private val lake: MutableState<Lake?>,
    private val photo: MutableState<Uri?>,
    private val candidates: MutableState<List<Candidate>>,
    private val chosen: MutableState<Candidate?>,
    private val confirmed: MutableState<Boolean>,
    private val status: MutableState<String>
) {
    suspend operator fun invoke() {
        val targetLake = lake.value!!
        // The id travels as a plain-text part, so lake 7 is sent as the body "7".
        val lakeIdPart = targetLake.id.toString().toRequestBody("text/plain".toMediaType())
        val imagePart = imagePart(context, photo.value!!, true)
        val response = api.match(auth, lakeIdPart, imagePart)
        candidates.value = response.candidates
        // A new candidate list replaces the old one, so a previous pick and confirmation no longer
        // apply.
        chosen.value = null
        confirmed.value = false
        status.value = if (candidates.value.isEmpty()) "Ni znanih kandidatov" else "Preglej kandidate. Ocena podobnosti ni verjetnost identitete."
    }
}
