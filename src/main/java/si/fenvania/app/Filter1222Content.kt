/*
 * Renders a collapsible Compose filter panel for a fishing journal and reports each edit as a new
 * JournalFilter1222 value. The class never changes the filter it holds: every control builds a
 * copy of it with one field replaced and passes that copy to change, so the caller must supply the
 * updated filter on the next composition before the edit shows. The privateJournal flag decides
 * which controls appear and whether water and species are picked from lists or typed. The year and
 * month pickers go through journalPeriod134 and journalRange134 to turn the from and to strings
 * into a year and month and back.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * The option lists feed the choice pickers directly, except yearOptions, which is merged with
 * extra entries before display; forceExpanded and privateJournal are fixed for the lifetime of the
 * instance.
 */
class Filter1222Content(
    private val forceExpanded: Boolean,
    private val privateJournal: Boolean,
    private val filter: JournalFilter1222,
    private val change: (JournalFilter1222) -> Unit,
    private val baitOptions: List<String>,
    private val methodOptions: List<String>,
    private val waterOptions: List<String>,
    private val speciesOptions: List<String>,
    private val yearOptions: List<String>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's
     * content, where its controls stack with the caller's other children.
     */
    @Composable
    fun ColumnScope.Content() {
        // Local UI state kept by remember for as long as this call site stays in the composition;
        // it is not part of the filter and is never sent through change.
        var expanded by remember {
            mutableStateOf(false)
        }

        // When the panel is forced open, the toggle button is left out entirely, and the expanded
        // state has no effect.
        if (!forceExpanded) {
            OutlinedButton(
                onClick = {
                    expanded = !expanded
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                filterButtonLabel(expanded)
            }
        }

        // Either flag alone is enough to show the controls.
        if (expanded || forceExpanded) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {

                // The free-text query and the bait and method pickers exist only for the private
                // journal; otherwise these filter fields are neither shown nor edited here.
                if (privateJournal) {
                    OutlinedTextField(
                        value = filter.query,
                        onValueChange = {
                            change(filter.copy(query = it))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            queryLabel()
                        },
                    )

                    JournalChoice134(
                        value = filter.bait,
                        label = "Vaba",
                        choices =
                            baitOptions,
                    ) {
                        change(
                            filter.copy(
                                bait = it,
                            ),
                        )
                    }

                    // Only the method picker asks JournalChoice134 to translate its choices; the
                    // other pickers show their options as given.
                    JournalChoice134(
                        value = filter.method,
                        label = "Način ribolova",
                        choices =
                            methodOptions,
                        translateChoices =
                            true,
                    ) {
                        change(
                            filter.copy(
                                method = it,
                            ),
                        )
                    }
                }

                // In the private journal, water and species come from fixed option lists;
                // otherwise they are free-text fields whose raw input goes straight into the
                // filter.
                if (privateJournal) {
                    JournalChoice134(
                        value = filter.water,
                        label = "Voda",
                        choices =
                            waterOptions,
                    ) {
                        change(
                            filter.copy(
                                water = it,
                            ),
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = filter.water,
                        onValueChange = {
                            change(filter.copy(water = it))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            waterLabel()
                        },
                    )
                }

                if (privateJournal) {
                    JournalChoice134(
                        value = filter.species,
                        label = "Vrsta ribe",
                        choices =
                            speciesOptions,
                    ) {
                        change(
                            filter.copy(
                                species = it,
                            ),
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = filter.species,
                        onValueChange = {
                            change(
                                filter.copy(
                                    species = it,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            speciesLabel()
                        },
                    )
                }

                // The code below treats period.first as the selected year and period.second as the
                // selected month, both as strings that may be blank.
                val period =
                    journalPeriod134(
                        filter.from,
                        filter.to,
                    )

                // The year list always includes the current year in fishingZone and the year
                // already selected, so a filter whose year is missing from yearOptions can still
                // show its value.
                JournalChoice134(
                    value = period.first,
                    label = "Leto",
                    choices =
                        (
                            yearOptions +
                                LocalDate.now(fishingZone).year.toString() +
                                period.first
                        ).filter {
                            // Blank entries are dropped, and distinct then keeps each year once,
                            // so a year present in yearOptions and also selected appears one time;
                            // sortedDescending orders the years as strings.
                            it.isNotBlank()
                        }.distinct()
                            .sortedDescending(),
                ) { year ->
                    val (from, to) =
                        if (year.isBlank()) {
                            "" to ""
                        } else {
                            // Picking a year keeps the month chosen before, if any, and rebuilds
                            // both from and to from that pair; choosing the blank year instead
                            // clears both dates.
                            journalRange134(
                                year,
                                period.second,
                            )
                        }

                    change(
                        filter.copy(
                            from = from,
                            to = to,
                        ),
                    )
                }

                // Month choices are the strings 1 to 12; the picker stays disabled until a year is
                // set, because journalRange134 is always called here with the current year.
                JournalChoice134(
                    value = period.second,
                    label = "Mesec",
                    choices = (1..12).map(Int::toString),
                    enabled =
                        period.first.isNotBlank(),
                ) { month ->
                    val (from, to) =
                        journalRange134(
                            period.first,
                            month,
                        )

                    change(
                        filter.copy(
                            from = from,
                            to = to,
                        ),
                    )
                }

                // The date fields write from and to directly, so they can set a range that the
                // year and month pickers then read back through journalPeriod134.
                JournalDate134(
                    value = filter.from,
                    label = "Od",
                ) {
                    change(filter.copy(from = it))
                }

                JournalDate134(
                    value = filter.to,
                    label = "Do",
                ) {
                    change(filter.copy(to = it))
                }

                // Weight is stored exactly as typed, with no parsing or validation at this point.
                OutlinedTextField(
                    value = filter.weight,
                    onValueChange = { change(filter.copy(weight = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { weightLabel() },
                )

                // Sort is a string; only "date" and "weight" are offered, and if the filter holds
                // any other value, neither chip appears selected.
                Row {
                    FilterChip(
                        selected = filter.sort == "date",
                        onClick = { change(filter.copy(sort = "date")) },
                        label = { sortDateLabel() },
                    )

                    Spacer(Modifier.width(8.dp))

                    FilterChip(
                        selected = filter.sort == "weight",
                        onClick = { change(filter.copy(sort = "weight")) },
                        label = { sortWeightLabel() },
                    )
                }

                // Reset sends a freshly constructed default filter instead of clearing fields one
                // by one, so every field returns to the JournalFilter1222 defaults, including ones
                // this panel hides when privateJournal is false.
                TextButton(onClick = { change(JournalFilter1222()) }) {
                    resetButtonContent()
                }
            }
        }
    }
}

/**
 * The label switches text with the local expanded state, and the text is passed through tr like
 * every other label in this file.
 */
@Composable
private fun filterButtonLabel(expanded: Boolean) = Text(tr(if (expanded) "Skrij filtre" else "Prikaži filtre"))

@Composable
private fun queryLabel() = Text(tr("Iskanje"))

@Composable
private fun waterLabel() = Text(tr("Voda"))

@Composable
private fun speciesLabel() = Text(tr("Vrsta ribe"))

// The weight filter keeps catches at or above this weight (see filter1222).
@Composable
private fun weightLabel() = Text(tr("Najmanjša teža (kg)"))

@Composable
private fun sortDateLabel() = Text(tr("Po datumu"))

@Composable
private fun sortWeightLabel() = Text(tr("Po teži"))

@Composable
private fun resetButtonContent() = Text(tr("Ponastavi"))
