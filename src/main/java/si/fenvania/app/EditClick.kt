/*
 * Click callback that stores its catch item c in the shared edit state when invoked.
 */
package si.fenvania.app

class EditClick(
    private val c: si.fenvania.app.CatchItem,
    private val edit: androidx.compose.runtime.MutableState<si.fenvania.app.CatchItem?>
): kotlin.Function0<Unit> {
    override fun invoke(

    ) {
        edit.value = c
    }
}
