/*
 * Wraps the own-password email request as a suspend function object, so it can be passed to task
 * wherever a suspend () -> Unit is expected.
 */
package si.fenvania.app

import androidx.compose.runtime.MutableState

internal class RequestPasswordEmail(private val api: SupabaseApi, private val auth: String, private val status: MutableState<String>): suspend () -> Unit {
    override suspend operator fun invoke() {
        api.requestOwnPasswordEmail(auth)
        status.value = "Zahteva za povezavo na tvojo registrirano e-pošto je sprejeta. Preveri pošto; veljajo omejitve ponudnika."
    }
}
