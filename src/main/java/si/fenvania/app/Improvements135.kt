/*
 * Builds the Compose pieces of a water's detail view: an optional notice banner, a collapsible
 * section, a header with a photo or placeholder, the name and manager, a row of action buttons,
 * and a short list of recently opened waters. WaterHero135 draws the header and then
 * WaterActions135, which launches external intents for the permit page, route directions and
 * sharing. Sharing sends the JSON text built by waterLink134.
 */
package si.fenvania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws the banner only when the current value of LocalTestNotice1226 is true. Otherwise it emits
 * nothing.
 */
@Composable
fun TestNotice135() {
    if (LocalTestNotice1226.current) Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        TestDatabaseNotice1225()
    }
}

// The notice text, shown on a secondaryContainer surface here and on the About screen.
@Composable
fun TestDatabaseNotice1225() {
    // The polite live region lets accessibility services announce this text without interrupting
    // other speech.
    Text("Testno okolje · podatki so ločeni od lanskih pripeti", Modifier.padding(8.dp).semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSecondaryContainer)
}

/**
 * Collapsible section that starts closed and shows its content below a toggle button.
 */
@Composable
fun SecondaryWater135(title: String, content: @Composable ColumnScope.() -> Unit) {
	// Keying remember on title resets the section to closed whenever a different title is passed
	// in.
	var open by remember(title) { mutableStateOf(false) }
	Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
		TextButton({ open = !open }, Modifier.fillMaxWidth()) {
			// The arrow suffix is appended after translation, so it never reaches tr().
			Text(title.tr() + if (open) " ⌃" else " ⌄")
		}
		if (open) content()
	}
}

/**
 * Callers that pass their own modifier replace the default weight. That is how the icon buttons
 * get a fixed 44.dp width while the text buttons share the remaining space. The minimum height is
 * 48.dp in both cases.
 */
@Composable
private fun RowScope.MobileActionButton(label: String, modifier: Modifier = Modifier.weight(1f), enabled: Boolean = true, onClick: () -> Unit) = OutlinedButton(onClick, modifier.heightIn(min = 48.dp), enabled = enabled, contentPadding = PaddingValues(horizontal = 3.dp, vertical = 6.dp)) { Text(label.tr(), fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 13.sp) }

@Composable
fun WaterActions135(
    context: Context,
    water: MapWater,
    api: SupabaseApi?,
    auth: String,
    catchDisabled: Boolean = false,
    onCatch: () -> Unit
) {
    Row(Modifier.testTag("water-actions135").fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // The catch button needs both a non-blank sourceUrl and catchDisabled false.
        AppButton13(
            onCatch,
            Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = !catchDisabled && water.sourceUrl.isNotBlank(),
            contentPadding = PaddingValues(horizontal = 3.dp, vertical = 6.dp)
        ) { Text("Ulov".tr(), fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 13.sp) }
        // Enabled only when waterSource134 accepts the URL. The same check gates the share button.
        MobileActionButton("Revir in dovolilnice", enabled = waterSource134(water.sourceUrl)) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(water.sourceUrl))
            )
        }
        // A NaN or infinite coordinate disables routing, because it would otherwise be written
        // into the destination parameter as text.
        MobileActionButton("Navodila za pot", enabled = water.lat.isFinite() && water.lon.isFinite()) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://www.google.com/maps/dir/?api=1&destination=${water.lat},${water.lon}"
                    )
                )
            )
        }
        // With an API the note editor takes the slot. Without one, a disabled placeholder of the
        // same width keeps the row layout unchanged.
        if (api != null) {
            WaterNoteEntry134(
                api,
                context,
                auth,
                water,
                Modifier.width(44.dp),
                true
            )
        } else {
            // Without an API the note button is shown but disabled
            MobileActionButton(
                "✎",
                Modifier.width(44.dp).semantics { contentDescription = "Moja opomba za vodo".tr() },
                enabled = false
            ) {}
        }
        // The shared text is the JSON from waterLink134, not the raw URL, and the water name goes
        // in as the subject. The chooser lets the user pick the receiving app.
        MobileActionButton("↗", Modifier.width(44.dp).semantics { contentDescription = "Deli povezavo do vode".tr() }, enabled = waterSource134(water.sourceUrl)) { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, waterLink134(water.sourceUrl)).putExtra(Intent.EXTRA_SUBJECT, water.name), "Deli povezavo do vode".tr())) }
    }
}

@Composable
fun RecentWaters135(history: SearchHistoryStore134, waters: List<MapWater>, onOpen: (MapWater) -> Unit) {
	// Keeps history order, drops rows whose id is not in waters, then takes the first three. For
	// example, history ids 5, 9, 2, 7 with 9 missing show 5, 2, 7. A repeated id in history shows
	// that water twice.
	val recent = history.rows.mapNotNull { row -> waters.firstOrNull { it.id == row.id } }.take(3)
	// When no history row matches a loaded water, nothing is drawn, not even the heading.
	if (recent.isNotEmpty()) Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
		Text("Zadnje tri vode".tr(), style = MaterialTheme.typography.labelSmall)
		ActionRow134 { recent.forEach { water -> TextButton({ onOpen(water) }) { Text(water.name) } } }
	}
}

@Composable
fun WaterHero135(
    context: Context,
    water: MapWater,
    api: SupabaseApi?,
    auth: String,
    catchDisabled: Boolean = false,
    onPickPhoto: () -> Unit = {},
    onCatch: () -> Unit
) {
	// The elvis branch runs only when api is null. With an API, the photo picker is reachable
	// through onPickPhoto.
	api?.let { SelectedWaterPhoto(it, auth, water.sourceUrl, water.name, onPickPhoto) } ?: Surface(Modifier.fillMaxWidth().heightIn(min = 120.dp), color = MaterialTheme.colorScheme.surfaceVariant) { Column(Modifier.padding(16.dp)) { Text("Fotografija je pripravljena za prijavljen API.".tr(), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
	// The manager line is skipped when blank. The action row then receives the same api, auth and
	// catch settings.
	Text(water.name, style = MaterialTheme.typography.titleLarge); if (water.manager.isNotBlank()) Text(water.manager, style = MaterialTheme.typography.bodySmall); WaterActions135(context, water, api, auth, catchDisabled, onCatch)
}

// The shared text of a water: the link the app opens as a water_link134 request for that catalog entry.
fun waterLink134(sourceUrl: String): String = org.json.JSONObject().put("kind", "water_link134").put("catalog_url", sourceUrl).toString()
