package si.fenvania.app

import androidx.compose.ui.test.onNodeWithText

// From the map home to account settings' help section ("Pomoč"), past the first-use hints: Meni → Urejanje računa.
fun AppDriver.openAccountHelp() {
    skipHints()
    openAccount()
    compose.onNodeWithText("Pomoč").tap()
}
