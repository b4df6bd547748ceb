/*
 * Builds the app-wide look from the runtime settings and the saved outdoor preference, then wraps
 * all content in it. The colour scheme is picked in two steps: first a theme preset, then a
 * background override on top of it. The outdoor flag lives in local state that is mirrored to
 * SharedPreferences. It reaches descendants through two composition locals and also enlarges text
 * by scaling the font scale of the provided density.
 */
package si.fenvania.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density

// The outdoor switch (prefs "rd-appearance", key "outdoor") and its setter, provided by AppAppearance.
val localOutdoor1222 = compositionLocalOf { false }
/**
 * The default setter does nothing, so a switch used outside AppAppearance changes nothing.
 */
val localSetOutdoor1222 = compositionLocalOf<(Boolean) -> Unit> { {} }

/**
 * The app's theme from the runtime settings: theme_preset picks the colours, background_preset the
 * background ("pond" the photo, "green" or "white" a plain colour, "custom" the admin's image kept
 * Base64-encoded in background_image).
 */
@Composable
fun AppAppearance(settings: RuntimeSettings, content: @Composable () -> Unit) {
    // Any theme_preset other than "meadow" or "night", including an empty one, gets the else
    // scheme.
    val base = when (settings.theme_preset) {
        "meadow" -> lightColorScheme(primary = Color(0xFF3E7B27), secondary = Color(0xFF5D7B3A), primaryContainer = Color(0xFFC7EFA8), background = Color(0xFFF4FBEA), surface = Color(0xFFF4FBEA))
        "night" -> darkColorScheme(primary = Color(0xFF8FD6A0), secondary = Color(0xFFA8C7A8), primaryContainer = Color(0xFF1E4D30), background = Color(0xFF0F1F16), surface = Color(0xFF0F1F16))
        else -> lightColorScheme(primary = Color(0xFF006B5E), secondary = Color(0xFF4A635E), primaryContainer = Color(0xFF9EF2E0), background = Color(0xFFF4FBF8), surface = Color(0xFFF4FBF8))
    }
    // This runs after the theme pick. "green" reuses that theme's primaryContainer as the
    // background, so the colour follows the chosen theme. "white" also sets onBackground, so text
    // stays dark on white even under the dark "night" scheme.
    val scheme = when (settings.background_preset) {
        "green" -> base.copy(background = base.primaryContainer)
        "white" -> base.copy(background = Color.White, onBackground = Color(0xFF1A1C1B))
        else -> base
    }
    // Decoded once per stored image; an unreadable one leaves the plain background.
    val custom = remember(settings.background_image) {
        // runCatching turns a Base64 error from a malformed string into null. decodeByteArray
        // returns null by itself for bytes that are not an image.
        runCatching {
            val bytes = Base64.decode(settings.background_image, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    // Outdoor mode draws every text larger.
    val prefs = LocalContext.current.getSharedPreferences("rd-appearance", Context.MODE_PRIVATE)
    // remember has no key, so prefs are read only on the first composition. Later changes go
    // through the setter below, which updates the state and prefs together.
    val outdoor = remember { mutableStateOf(prefs.getBoolean("outdoor", false)) }
    val density = LocalDensity.current
    // The font scale is multiplied while density stays the same, so only sp sizes grow. For
    // example, a system font scale of 1.0 becomes 1.3 outdoors, and 1.15 becomes 1.495.
    CompositionLocalProvider(
        localOutdoor1222 provides outdoor.value,
        localSetOutdoor1222 provides { on: Boolean -> outdoor.value = on; prefs.edit().putBoolean("outdoor", on).apply() },
        LocalDensity provides Density(density.density, density.fontScale * if (outdoor.value) 1.3f else 1f),
    ) {
        MaterialTheme(colorScheme = scheme) {
            AppAppearanceSurface(scheme) {
                Box {
                    // A "custom" preset whose image failed to decode draws no image here.
                    when {
                        settings.background_preset == "pond" -> Image(painterResource(R.drawable.pond_fisherman), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        settings.background_preset == "custom" && custom != null -> Image(custom, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    // The content is drawn after the image inside the Box, so it sits on top of
                    // it.
                    AppAppearanceContent(content)()
                }
            }()
        }
    }
}
