/*
 * Holds an access token, an optional refresh token and an email-confirmation flag.
 */
package si.fenvania.app

data class Token(
    val access_token: String?,
    val refresh_token: String? = null,
    val requires_email_confirmation: Boolean = false
)
