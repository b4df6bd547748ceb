/*
 * Keeps one undo step for a text field: previous is the value before the current batch of edits,
 * and current is the latest known value. A batch ends on an outside change, endBatch, or undo.
 */
package si.fenvania.app

class FieldUndoState134(initial: String) {
    var previous: String? = null
        private set

    var current: String = initial
        private set

    private var batch: Boolean = false

    fun observe(value: String) {
        if (value != current) {
            previous = current
            current = value
            batch = false
        }
    }

    fun edit(value: String) {
        if (value == current) return
        // Only the first edit of a batch saves the undo point.
        if (!batch) {
            previous = current
        }
        current = value
        batch = true
    }

    fun endBatch() {
        batch = false
    }

    fun undo(): String? {
        val value = previous ?: return null
        previous = null
        current = value
        batch = false
        return value
    }
}
