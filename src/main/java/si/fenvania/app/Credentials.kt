/*
 * Login fields plus two consent flags, both false unless set.
 */
package si.fenvania.app

data class Credentials(val email: String, val password: String, val terms_accepted: Boolean = false, val privacy_acknowledged: Boolean = false)
