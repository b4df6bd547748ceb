/*
 * Checks whether a map water's descriptive data is complete and whether its permit review date can
 * be trusted, then shows both in a Compose column. `waterSource134` is the shared link check:
 * `descriptiveWaterIssues134` uses it to build the list of missing-data messages, and
 * `permitCheckedAt134` uses it to decide whether a parsed review date is shown.
 * `WaterInformation134` renders those messages, then the date or an unknown-date message, then a
 * fixed note.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

internal fun waterSource134(value: String): Boolean = runCatching {
    val uri = URI(value.trim())
    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
}.getOrDefault(false)

internal fun descriptiveWaterIssues134(w: MapWater): List<String> = buildList {
    if (w.name.isBlank()) add("Manjka ime vode.")
    // The water type must equal one of these three strings exactly, so a blank or differently
    // spelled value adds the message.
    if (w.waterType !in listOf("stoječa", "tekoča", "morje")) add("Vrsta vode še ni določena.")
    if (w.manager.isBlank()) add("Upravljavec še ni naveden.")
    if (!waterSource134(w.sourceUrl)) add("Vir podatkov še ni naveden ali povezava ni veljavna.")
}

/**
 * Returns `null` when `permit_review` is absent, when either key is missing, or when `checked_at`
 * is not an instant text that `Instant.parse` accepts.
 */
internal fun parsePermitReview134(row: JSONObject): PermitReview134? = runCatching {
    val review = row.getJSONObject("permit_review")
    PermitReview134(review.getString("source_url"), Instant.parse(review.getString("checked_at")))
}.getOrNull()

// The review date only counts when it belongs to the current valid source and is not in the future.
internal fun permitCheckedAt134(w: MapWater, now: Instant = Instant.now()): Instant? {
    val review = w.permitReview ?: return null
    return review.checkedAt.takeIf {
        // The raw strings are compared, so a source URL that passes the trimmed check but differs
        // only in surrounding whitespace from the review's URL still yields `null`.
        waterSource134(w.sourceUrl) && review.sourceUrl == w.sourceUrl && !it.isAfter(now)
    }
}

@Composable
internal fun WaterInformation134(w: MapWater) {
    val issues = descriptiveWaterIssues134(w)
    Column(Modifier.fillMaxWidth().testTag("water-information134"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (issues.isNotEmpty()) {
            Text(tr("Opisni podatki vode niso popolni"), style = MaterialTheme.typography.titleSmall)
            issues.forEach { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
        }
        val checked = permitCheckedAt134(w)
        // The instant is formatted in the `Europe/Ljubljana` zone, and that zone name is appended
        // so the shown time states its zone.
        Text(
            if (checked == null) tr("Datum preverjanja dovolilnic ni znan.")
            else "${tr("Dovolilnice preverjene")}: ${DateTimeFormatter.ofPattern("d. M. uuuu HH:mm").withZone(ZoneId.of("Europe/Ljubljana")).format(checked)} · Europe/Ljubljana",
            Modifier.testTag("permit-checked134"), style = MaterialTheme.typography.bodySmall)
        Text(tr("Datum se nanaša na pregled dovolilnic. Aktualna pravila preveri pri upravljavcu."), style = MaterialTheme.typography.bodySmall)
    }
}
