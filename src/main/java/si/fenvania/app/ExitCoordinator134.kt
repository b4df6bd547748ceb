/*
 * Routes exit requests to the most recently registered handler, which receives the action to run
 * or hold; with no handler, the action runs at once.
 */
package si.fenvania.app

class ExitCoordinator134 {

    private val handlers = linkedMapOf<Any, (() -> Unit) -> Unit>()

    fun register(key: Any, handler: (() -> Unit) -> Unit) { handlers[key] = handler }

    fun remove(key: Any) { handlers.remove(key) }

    fun request(action: () -> Unit) {
        val handler = handlers.values.lastOrNull()
        if (handler == null) {
            action()
            return
        }
        handler.invoke(action)
    }
}
