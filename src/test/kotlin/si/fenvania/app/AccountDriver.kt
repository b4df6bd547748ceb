package si.fenvania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.robolectric.Shadows
import java.io.File

// From the map home to account settings' help section ("Pomoč"), past the first-use hints: Račun → Urejanje računa.
fun AppDriver.openAccountHelp() {
    waitFor("Preskoči")
    compose.onNodeWithText("Preskoči").performClick()
    compose.onNodeWithText("Račun").performClick()
    compose.onNodeWithText("Urejanje računa").performClick()
    waitFor("Nastavitve računa")
    compose.onNodeWithText("Pomoč").tap()
}

// Answers the picker the app started last (ACTION_GET_CONTENT) with a file, as a user's pick.
fun AppDriver.pick(file: File) = compose.activityRule.scenario.onActivity { activity ->
    val shadow = Shadows.shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

// The screen as a user sees it, to target/<name>.png.
fun AppDriver.shot(name: String) {
    val image = compose.onRoot().captureToImage().asAndroidBitmap()
    File("target/$name.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
