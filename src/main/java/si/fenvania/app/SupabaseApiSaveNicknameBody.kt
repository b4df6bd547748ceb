/*
 * Trims and validates a nickname, then POSTs a profile row when nickname(auth) is empty and
 * PATCHes it otherwise.
 */
package si.fenvania.app

internal suspend fun SupabaseApi.saveNicknameBody(value: String, auth: String) {
    val nick = value.trim()
    // The length limit counts code points, not UTF-16 chars.
    require(nick.isNotEmpty() && nick.codePointCount(0, nick.length) <= 40 && nick.none { it == '@' || it.isISOControl() }) {
        "Vzdevek: 1–40 znakov, brez e-pošte."
    }
    call(
        "/rest/v1/rd_profiles",
        if (nickname(auth).isNotEmpty()) "PATCH" else "POST",
        auth,
        json(mapOf("nickname" to nick))
    )
}
