package si.fenvania.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.io.File

// In the open catch form (V1Dashboard): Blejsko jezero picked in the water field unless the form opened on it, a photo
// from the gallery, a Krap at 46.36, 14.09; saving is left to the caller.
fun AppDriver.fillCatchForm() {
    if (compose.onAllNodes(hasText("Izbrano: Blejsko jezero")).fetchSemanticsNodes().isEmpty()) {
        compose.onNodeWithText("Jezero / ribnik (obvezno 1/3–4)").tap()
        compose.onNodeWithText("Jezero / ribnik (obvezno 1/3–4)").performTextInput("Blejsko")
        compose.onNode(hasText("Blejsko jezero", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Izbrano: Blejsko jezero")
    }
    // The gallery answers with a photo.
    val photo = File(compose.activity.cacheDir, "ulov.jpg").apply {
        outputStream().use { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
    compose.onNodeWithText(" Galerija", substring = true).tap()
    compose.pick(photo)
    waitFor("Fotografija je izbrana.")
    compose.onNodeWithText("Vrsta").tap()
    compose.onNodeWithText("Vrsta").performTextInput("Krap")
    compose.onNodeWithText("Zemljepisna širina").tap()
    compose.onNodeWithText("Zemljepisna širina").performTextInput("46.36")
    compose.onNodeWithText("Zemljepisna dolžina").tap()
    compose.onNodeWithText("Zemljepisna dolžina").performTextInput("14.09")
}
