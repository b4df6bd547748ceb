/*
 * Guards leaving a form behind an optional confirmation dialog and publishes that guard to an exit
 * coordinator taken from a composition local. exitDecision134 builds a request that receives a
 * close callback and does one of two things: it stashes the callback and opens the dialog, or it
 * hands the callback straight to beforeExit. It registers that request through RegisterExit134 and
 * also returns it. confirmExit134 binds the request to a fixed onClose.
 */
package si.fenvania.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so outside a provider nothing is registered or removed.
 */
val LocalExitCoordinator134 = staticCompositionLocalOf<ExitCoordinator134?> { null }

// Registers the exit handler with the current coordinator for as long as this stays in composition.
@Composable
fun RegisterExit134(handler: (() -> Unit) -> Unit) {
    val coordinator = LocalExitCoordinator134.current
    // A per-call-site identity used for both register and remove.
    val key = remember { Any() }
    // Lets the registered lambda reach the latest handler without restarting the effect on every
    // recomposition.
    val currentHandler = rememberUpdatedState(handler)
    DisposableEffect(coordinator, key) {
        coordinator?.register(key) { close -> currentHandler.value(close) }
        onDispose { coordinator?.remove(key) }
    }
}

@Composable
fun exitDecision134(
    confirm: Boolean,
    keepDraft: Boolean = false,
    enabled: Boolean = true,
    beforeExit: (() -> Unit) -> Unit = { close -> close() },
): (() -> Unit) -> Unit {
    var ask by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keyed so that a change to enabled, confirm or beforeExit yields a new request, which
    // re-registers through the effect.
    val request = remember(enabled, confirm, beforeExit) {
        { close: () -> Unit ->
            if (enabled) {
                if (confirm) {
                    // The callback waits here until the confirm button runs it through beforeExit;
                    // dismissing clears it without calling it.
                    pending = close
                    ask = true
                } else {
                    beforeExit(close)
                }
            }
        }
    }
    RegisterExit134(request)
    if (ask) {
        AlertDialog(
            onDismissRequest = { ask = false; pending = null },
            title = { Text(tr("Izhod iz obrazca")) },
            text = { Text(tr("Vnesli ste podatke. Ali jih želite zapreti brez shranjevanja?")) },
            confirmButton = {
                TextButton(onClick = {
                    val close = pending
                    ask = false
                    pending = null
                    if (close != null && enabled) beforeExit(close)
                }, enabled = enabled) {
                    Text(tr(if (keepDraft) "Zapri obrazec" else "Zavrzi spremembe"))
                }
            },
            dismissButton = { TextButton(onClick = { ask = false; pending = null }) { Text(tr("Nadaljuj urejanje")) } },
        )
    }
    return request
}

@Composable
fun confirmExit134(
    confirm: Boolean,
    keepDraft: Boolean = false,
    enabled: Boolean = true,
    beforeExit: (() -> Unit) -> Unit = { close -> close() },
    onClose: () -> Unit,
): () -> Unit {
    val guarded = exitDecision134(
        confirm = confirm,
        keepDraft = keepDraft,
        enabled = enabled,
        beforeExit = beforeExit,
    )
    // Rebuilt only when guarded or onClose changes, so callers get a stable zero-argument exit
    // action.
    return remember(guarded, onClose) { { guarded(onClose) } }
}
