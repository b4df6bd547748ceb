/*
 * Builds a page header row: a small translated label, a title with an italic serif tail, a
 * subtitle, and a right-hand slot that shows today's date unless the caller supplies its own
 * content. PageHeading134 calls PageTitle134, which picks the emphasis phrase for a fixed set of
 * known titles and translates it separately from the title. pageTitleText134 then finds that
 * phrase inside the translated title to place the span. Two composition locals with null defaults
 * are also declared here.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * With no provider above the reader the value is null, so every consumer must handle absence;
 * because it is static, changing the provided value recomposes the whole subtree under the
 * provider.
 */
internal val LocalJournalAction134 = staticCompositionLocalOf<JournalAction134?> { null }

val LocalJournalLayout134 = staticCompositionLocalOf<JournalLayout134?> { null }

// Renders the last occurrence of the emphasis text in serif italics.
fun pageTitleText134(text: String, emphasis: String?): AnnotatedString {
    // A null or blank emphasis, or one not found in text, yields -1 and no span; lastIndexOf takes
    // the final match, so text "a b a" with emphasis "a" starts the span at 4.
    val start = emphasis?.takeIf { it.isNotBlank() }?.let(text::lastIndexOf) ?: -1
    val italics = if (start < 0) {
        emptyList()
    } else {
        // The !! below cannot throw, since start is non-negative only when emphasis was non-null
        // and found.
        listOf(
            AnnotatedString.Range(
                SpanStyle(
                    fontWeight = FontWeight.Normal,
                    fontStyle = FontStyle.Italic,
                    fontFamily = FontFamily.Serif,
                ),
                start,
                start + emphasis!!.length,
            ),
        )
    }
    return AnnotatedString(text, italics)
}

@Composable
fun PageTitle134(title: String, modifier: Modifier = Modifier) {
    // Newlines are flattened so a multi-line title still matches the keys below and is translated
    // as one line.
    val raw = title.replace('\n', ' ')
    // This title is translated in two parts so the emphasized tail can be found in the result.
    val slovene = if (title == "Poišči svoj naslednji revir.") tr("Poišči svoj") + " " + tr("naslednji revir.")
    else tr(raw)
    // If the separately translated tail does not occur verbatim in the translated title,
    // pageTitleText134 finds nothing and the title renders without italics.
    val emphasis = when (raw) {
        "Naslednja zgodba se začne ob vodi." -> tr("ob vodi.")
        "Tvoje zgodbe. Tvoji ulovi." -> tr("Tvoji ulovi.")
        "Več kot ulov. Spomin." -> tr("Spomin.")
        "Poišči svoj naslednji revir." -> tr("naslednji revir.")
        "Poglej pod gladino vode." -> tr("gladino vode.")
        "Vsak ribolov šteje. Razišči svoje." -> tr("Razišči svoje.")
        else -> null
    }
    Text(
        pageTitleText134(slovene, emphasis),
        modifier = modifier.testTag("page-title134").semantics { heading() },
        fontSize = 20.sp,
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        lineHeight = 23.6.sp,
        letterSpacing = (-0.5).sp,
    )
}

@Composable
fun PageHeading134(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    horizontalPadding: Dp = 16.dp,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weights 1 and 0.58 give the text column about 63% (1 / 1.58) of the width left after the
        // 12 dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("DOBRODOŠEL OB VODI"), fontSize = 7.sp, letterSpacing = 2.sp)
            PageTitle134(title)
            Text(
                tr(subtitle),
                modifier = Modifier.testTag("page-subtitle134"),
                fontSize = 12.sp,
                lineHeight = 17.4.sp,
            )
        }
        Column(
            Modifier
                .weight(0.58f)
                .padding(top = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // A supplied trailing slot fully replaces the date.
            if (trailing != null) trailing()
            else {
                // The day comes from fishingZone rather than the device zone, and the month name
                // follows the current language's locale.
                val today = LocalDate.now(fishingZone)
                Text(
                    today.format(DateTimeFormatter.ofPattern("d. MMMM uuuu", Locale.forLanguageTag(Languages1222.code))),
                    fontSize = 9.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
