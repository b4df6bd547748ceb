/*
 * Renders one scrollable about page. It shows an optional notice banner, a heading, a card with
 * descriptive text, a contact button and a cropped image, a sources card and a centred footer.
 * Both buttons pass fixed URIs to the URI handler read from the composition. The only remembered
 * state is the scroll position.
 */
package si.fenvania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AboutScreen132(modifier: Modifier = Modifier) {
  // The composition local can be read only during composition, so it is captured here and the
  // click lambdas use it later when tapped.
  val uriHandler = LocalUriHandler.current
  // The caller's modifier comes first, so its constraints wrap the tag, the scroll and the
  // padding. Padding follows verticalScroll, so the 16dp inset scrolls with the content instead of
  // staying pinned to the viewport edge.
  Column(
    modifier.testTag("about132").fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The banner is composed only when this composition local is true. When it is false nothing
    // takes its place, so the heading becomes the first child and the 18dp spacing starts there.
    if (LocalTestNotice1226.current) {
      Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        TestDatabaseNotice1225()
      }
    }
    PageHeading134(
      title = "Več kot ulov. Spomin.",
      subtitle = "Ribiški dnevnik · Ustvaril Miha Primer · 2026",
    )
    HorizontalDivider()
    Card(Modifier.fillMaxWidth()) {
      Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(tr("RIBIŠKI DNEVNIK"), style = MaterialTheme.typography.labelSmall)
        Text(tr("Vsi spomini.\nEn dnevnik."), fontSize = 18.sp, lineHeight = 22.sp)
        Text(tr("Ribiški dnevnik povezuje tvoje vode, fotografije in ulove. Na spletu in v Android aplikaciji uporabljaš isti račun in osebno evidenco."), style = MaterialTheme.typography.bodySmall)
        Text(tr("Raziskuj revirje na zemljevidu, preveri vreme na lokaciji in shrani trenutek, ki si ga želiš zapomniti."), style = MaterialTheme.typography.bodySmall)
        Text(tr("Ustvaril Miha Primer · © 2026"), style = MaterialTheme.typography.titleSmall)
        Text(tr("Primerna ulica 1, 1000 Mesto"), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { uriHandler.openUri("mailto:contact@diary.example") }) { Text("contact@diary.example") }

        // fillMaxWidth fixes the width and aspectRatio derives the height from it. For example,
        // 340dp wide gives 340 / 1.36 = 250dp tall. Crop fills that box and trims whatever
        // overflows, and clip then rounds the corners of the sized box.
        Image(
          painter = painterResource(id = R.drawable.pond_fisherman),
          contentDescription = tr("Ribič ob ribniku — podoba iz Android aplikacije"),
          modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.36f)
            .clip(RoundedCornerShape(14.dp)),
          contentScale = ContentScale.Crop,
        )
      }
    }
    Card(Modifier.fillMaxWidth()) {
      Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Viri"), style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = { uriHandler.openUri("https://www.ribiskekarte.si/ribolovni-revirji") }) { Text("Ribiskekarte.si ribolovni revirji") }
        Text(tr("Zemljevid: © OpenStreetMap contributors · Vreme: Open-Meteo · Kartografska knjižnica: Leaflet 1.9.4 (splet), osmdroid (Android)."), style = MaterialTheme.typography.bodySmall)
      }
    }
    // The test tag sits on the footer column, so a test can find the footer apart from the page's
    // own tag.
    Column(
      Modifier
        .testTag("app-footer132")
        .fillMaxWidth()
        .padding(vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Alignment.CenterHorizontally places the child inside the column. Because this Text fills
      // the width, textAlign is what centres its wrapped lines.
      Text(
        tr("Ribiški dnevnik / Tvoj prostor ob vodi."),
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
      )
      LegalLinks()
    }
  }
}
