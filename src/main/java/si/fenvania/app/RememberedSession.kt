package si.fenvania.app

import android.content.Context

/**
 * The "Zapomni si prijavo" store: the e-mail and refresh token of one login, kept in private
 * preferences so that the app and its workers can restore the session after a restart. Nothing is
 * stored until remembering is enabled; after that every save, such as a rotated refresh token,
 * replaces the stored pair.
 */
class RememberedSession(context: Context) {
    private val preferences = context.getSharedPreferences("remembered-session", Context.MODE_PRIVATE)

    /** The stored e-mail and refresh token, or null when no login is remembered. */
    fun read(): Pair<String, String>? {
        val email = preferences.getString("email", null) ?: return null
        val refresh = preferences.getString("refresh", null) ?: return null
        return email to refresh
    }

    fun enable() {
        preferences.edit().putBoolean("enabled", true).apply()
    }

    fun save(email: String, refresh: String) {
        if (!preferences.getBoolean("enabled", false)) return
        preferences.edit().putString("email", email).putString("refresh", refresh).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
