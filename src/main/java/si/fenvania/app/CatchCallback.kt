/*
 * Binds one session to onCatch as a no-argument callback that forwards it.
 */
package si.fenvania.app

import com.google.gson.JsonObject

internal class CatchCallback(private val onCatch: (JsonObject) -> Unit, private val session: JsonObject) : () -> Unit {
    override fun invoke() {
        onCatch(session)
    }
}
