/*
 * Click callback that stores its catch item c in the shared photo state when invoked.
 */
package si.fenvania.app

class PhotoClick(
    private val c: si.fenvania.app.CatchItem,
    private val photo: androidx.compose.runtime.MutableState<si.fenvania.app.CatchItem?>
): kotlin.Function0<Unit> {
    override fun invoke(

    ) {
        photo.value = c
    }
}
