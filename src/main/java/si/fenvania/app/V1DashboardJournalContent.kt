/*
 * Builds the catch-journal part of a dashboard form: choosing or editing a catch photo, reading
 * hints from it, finding matching specimens and linking the catch to one. Every value lives in
 * MutableState holders passed in by the caller, so these callbacks only write state and Compose
 * redraws the affected parts. A new photo always resets the match results first. After that the
 * catch can be linked in one of three ways: an AI candidate, a personal (manual) specimen, or a
 * public fish id from the visual comparison. When confirmation is required, any of these links
 * must also be confirmed with the checkbox.
 */
package si.fenvania.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.V1DashboardJournalContent(
    context: Context,
    sharedService: SupabaseApi?,
    auth: String,
    api: Api,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draftSaved1222: MutableState<Boolean>,
    draftStore1222: MutableState<CatchDraft1222?>,
    photo: MutableState<Uri?>,
    requestId1221: MutableState<String>,
    candidates: MutableState<List<Candidate>>,
    chosen: MutableState<Candidate?>,
    confirmed: MutableState<Boolean>,
    status: MutableState<String>,
    validationRequested134: MutableState<Boolean>,
    catchDay122: MutableState<String>,
    catchTime122: MutableState<String>,
    lat: MutableState<String>,
    lon: MutableState<String>,
    weather: MutableState<ContextData?>,
    lake: MutableState<Lake?>,
    publicFishName: MutableState<String>,
    fishSpecies: MutableState<String>,
    manual: MutableState<List<ManualSpecimen>>,
    selectedManual: MutableState<ManualSpecimen?>,
    publicFishId: MutableState<String>,
    requireConfirms: MutableState<Boolean>,
    specimenName: MutableState<String>
) {
      // If the current draft was already saved, the draft store is first replaced by
      // next(context). The new photo then gets a fresh random requestId, and the candidates,
      // chosen candidate and confirmation are cleared so that results from the old photo cannot
      // attach to the new one. remember(context) keeps one lambda across recompositions while the
      // context stays the same.
      val onPicked = remember(context) {
        { uri: Uri ->
          if (draftSaved1222.value) {
            draftStore1222.value = draftStore1222.value?.next(context)
          }
          photo.value = uri; requestId1221.value = java.util.UUID.randomUUID().toString(); draftSaved1222.value = false; candidates.value = emptyList(); chosen.value = null; confirmed.value = false; status.value = "Fotografija je izbrana."
        }
      }
      PhotoPickerButtons(context, !busy.value, onPicked)
      // The missing-photo error appears only once validation has been requested, not while the
      // form is still empty.
      if (validationRequested134.value && photo.value == null) {
        Text(tr("Dodaj fotografijo ulova."), modifier = Modifier.semantics(mergeDescendants = false) { error(tr("Dodaj fotografijo ulova.")); }, color = MaterialTheme.colorScheme.error)
      }
      PreparedPhotoPreview(context, photo.value)
      if (photo.value != null) {
        // Discarding clears the photo and all match selections. It leaves requestId, the draft
        // flags and the status text unchanged.
        val onDiscard = remember {
          {
            photo.value = null; candidates.value = emptyList(); chosen.value = null; confirmed.value = false
          }
        }
        TextButton(onDiscard, enabled = !busy.value) {
          Text(
            tr(
              "Odstrani fotografijo"
            )
          )
        }
      }
      // The edited photo goes through the same reset as a newly picked one. Only the status
      // message differs.
      val onPrepared = remember(context) {
        { uri: Uri ->
          if (draftSaved1222.value) {
            draftStore1222.value = draftStore1222.value?.next(context)
          }
          photo.value = uri; requestId1221.value = java.util.UUID.randomUUID().toString(); draftSaved1222.value = false; candidates.value = emptyList(); chosen.value = null; confirmed.value = false; status.value = "Fotografija je pripravljena."
        }
      }
      PhotoEditButton134(context, photo.value, !busy.value, onPrepared)
      // Date and time hints are applied separately, each only when present. Coordinates are
      // applied only as a pair: for example, latitude 46.05 with a null longitude leaves lat, lon
      // and weather untouched. When both are set, weather is cleared because it belonged to the
      // old position.
      val onHints = remember {
        { hints: PhotoHints ->
          hints.date?.let { d ->
            catchDay122.value = d
          };hints.time?.let { t ->
            catchTime122.value = t
          }; if (hints.latitude != null && hints.longitude != null) {
            lat.value = hints.latitude.toString()
          lon.value=hints.longitude.toString(); weather.value=null }
        }
      }
      PhotoImportHints(context, photo.value, onHints)
      // The visual comparison is shown only when a shared service exists. Its callback takes one
      // of three branches, depending on the fields of the picked candidate.
      if (sharedService != null) {
        VisualComparison(
          sharedService,
          auth,
          context,
          lake.value?.id,
          photo.value,
          publicFishName.value,
          fishSpecies.value
        ) { candidate ->
          if (candidate.flag("own") && candidate.str("specimen_id").isNotBlank()) {
            // For the user's own candidate, the manual specimen whose id string equals specimen_id
            // is selected. If none matches, the result is null, and that clears the selection.
            selectedManual.value =
              manual.value.find { specimen ->
                specimen.id.toString() == candidate.str("specimen_id")
              }
            confirmed.value =
              false
          } else if (candidate.str("fish_id").isNotBlank()) {
            // For a public fish, its id and name are stored, and its species fills fishSpecies
            // only if that is still blank. confirmed becomes the opposite of requireConfirms, so
            // without required confirmations the link counts as confirmed at once.
            publicFishId.value =
              candidate.str("fish_id"); publicFishName.value =
    candidate.str("name"); if (fishSpecies.value.isBlank()) fishSpecies.value =
                candidate.str("fish_species"); confirmed.value =
    (!requireConfirms.value); status.value =
                trf134(
                  "Izbrano: {name}. Izbira poveže novi javni ulov s tem primerkom.",
                  "name" to publicFishName.value
                )
          } else {
            // Candidates with neither a specimen_id nor a fish_id set no link and only update the
            // status.
            status.value =
              "Ta ulov še nima imena primerka. Dodaj ali izberi osebni primerek spodaj."
          }
        }
      }
      if (api.supportsAi) {
        val onMatch = remember(scope, api, auth, context) {
          {
            // The match action is built with the lake, photo, candidate and selection states it
            // works on, and task receives it together with scope, busy and status.
            task(
              scope,
              busy,
              status,
              MatchPhotoAction(
                api,
                auth,
                context,
                lake,
                photo,
                candidates,
                chosen,
                confirmed,
                status
              )::invoke
            )
          }
        }
        // Matching needs a free form, a photo and a chosen lake.
        AppButton13(
          onClick = onMatch,
          enabled = !busy.value && photo.value != null && lake.value != null,
          content = { Text(tr("Poišči ujemanja")) }
        )
      }
      // Without AI support, the user names or picks a personal specimen by hand instead.
      if (!api.supportsAi) {
        Text(
          tr(
            "Za povezavo z osebnim primerkom izberi ime. Vizualna primerjava zgoraj ponudi podobne fotografije; identiteto moraš preveriti sam."
          )
        ); OutlinedTextField(
        specimenName.value,
        {
          specimenName.value = it
        },
        Modifier.fillMaxWidth(),
        label = { Text(tr("Ime primerka")) }
      )
        // Saving needs a lake and a name that is not blank: a name of only spaces keeps the button
        // disabled.
        val canSaveSpecimen = !busy.value && lake.value != null && specimenName.value.isNotBlank()
        val onSaveSpecimen = remember(scope, api, auth) {
          {
            task(
              scope,
              busy,
              status,
              AddSpecimenAction(
                api,
                auth,
                lake,
                specimenName,
                selectedManual,
                manual,
                confirmed
              )::invoke
            )
          }
        }
        TextButton(
          onSaveSpecimen,
          enabled = canSaveSpecimen,
          content = { Text(tr("Dodaj primerek")) }
        ); manual.value.forEach { specimen ->
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          // Selection compares ids, so an equal specimen loaded again still shows as selected.
          val selected = selectedManual.value?.id == specimen.id
          val onSelectManual = remember(specimen) {
            {
              // Any new choice resets confirmed, so each newly chosen link must be confirmed
              // again.
              selectedManual.value = specimen; confirmed.value = false
            }
          }
          RadioButton(selected, onSelectManual)
          TextButton(onSelectManual, content = { Text(specimen.toString()) })
        }
      }
        if (selectedManual.value != null) {
          val onClearSpecimen = remember {
            {
              selectedManual.value = null; confirmed.value = false
            }
          }
          TextButton(onClearSpecimen, content = { Text(tr("Počisti izbiro")) })
        }
      }
      // Candidates from the AI match are listed in either mode, and the chosen one is found with
      // equals.
      candidates.value.forEach { candidate ->
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          val selected = chosen.value == candidate
          val onChooseCandidate = remember(candidate) {
            {
              chosen.value = candidate; confirmed.value = false
            }
          }
          RadioButton(selected, onChooseCandidate)
          TextButton(onChooseCandidate, content = { Text(candidate.toString()) })
        }
      }
      // The link section appears when any of the three link sources is set.
      if (chosen.value != null || selectedManual.value != null || publicFishId.value.isNotBlank()) {
        // The checkbox appears only when confirmations are required. Otherwise confirmed is set
        // directly by the callbacks above.
        if (requireConfirms.value) {
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            val onChooseCandidate = remember {
              { value: Boolean -> confirmed.value = value }
            }
            Checkbox(
              confirmed.value,
              onChooseCandidate
            ); Text(tr("Potrjujem povezavo ulova z izbranim primerkom"))
          }
        }
        // Like the photo error, this message waits for a validation request and shows only while
        // the link is still unconfirmed.
        if (validationRequested134.value && requireConfirms.value && !confirmed.value) {
          Text(
            tr("Potrdi izbrani primerek."),
            color = MaterialTheme.colorScheme.error
          )
        }
        val onClearSpecimen = remember {
          {
            // Clearing all three sources makes the condition above false, so the whole link
            // section disappears. confirmed is reset as well.
            chosen.value = null; selectedManual.value = null; publicFishId.value =
              ""; confirmed.value = false
          }
        }
        TextButton(
          onClearSpecimen,
          content = { Text(tr("Odstrani povezavo")) }
        )
      }
}
