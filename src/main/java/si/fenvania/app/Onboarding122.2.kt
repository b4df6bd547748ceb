/*
 * Shows a paged hint dialog that appears once per account unless forced, and remembers in private
 * shared preferences that it was seen. A per-account flag and the force argument decide whether it
 * starts visible. A step index then moves through a list of title and body pairs, and an
 * admin-only page is appended when isAdmin is set. Every way out of the dialog goes through
 * finish, which stores the flag, hides the dialog and calls onClose.
 */
package si.fenvania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun Onboarding122(accountKey: String, force: Boolean = false, isAdmin: Boolean = false, onClose: () -> Unit = {}) {
    val context = LocalContext.current
    // Wrapped in remember so the preferences object is fetched once per composition rather than on
    // every recomposition.
    val prefs = remember { context.getSharedPreferences("rd-onboarding", android.content.Context.MODE_PRIVATE) }
    // The flag is scoped per account, so each account sees the hints once; accountKey "abc" gives
    // the key "v1222:abc".
    val seenKey = "v1222:$accountKey"
    // Keyed on accountKey and force, so switching account or changing force rebuilds this state
    // and re-reads the stored flag. Otherwise, once finish sets it false, it stays false for this
    // composition.
    val visible = remember(accountKey, force) { mutableStateOf(force || !prefs.getBoolean(seenKey, false)) }
    // Shares the same keys as visible, so a new account or a change of force restarts the
    // walkthrough at the first page.
    val step = remember(accountKey, force) { mutableIntStateOf(0) }
    // Rebuilt on every recomposition; it holds eleven pages, or twelve when isAdmin is true, which
    // makes lastIndex 10 or 11.
    val steps = buildList {
        add("Dobrodošel v Ribiškem dnevniku" to "Isti račun, vzdevek, ulovi in lovni dnevi veljajo na spletu in v Android aplikaciji. Ti namigi se prilagodijo zaslonu.")
        add("Zemljevid in katalog" to "Poišči vodo po imenu ali družini. Katalog vsebuje vse razpoložljive stoječe in nerazvrščene vode; tekoče so trenutno skrite. Moja lokacija premakne zemljevid. Točka vode ni samodejno točka ulova.")
        add("Večji zemljevid in podrobnosti vode" to "Pritisni ⛶ za večji zemljevid. Na telefonu zemljevid zapolni zaslon. Izberi oznako vode za njene podatke, vreme, fotografije in javne ulove. Podrobnosti zapri za vrnitev na zemljevid. Nepotrjene točke preveri.")
        add("Evidenca rib in Moj dnevnik" to "Evidenca rib pokaže javne ulove. Moj dnevnik je zaseben in ima podzavihka Vneseni ulovi ter Lovni dnevi. Filtri omogočajo izbor vode, vrste, obdobja in teže. Lastne ulove lahko urediš, izvoziš ali deliš s predogledom.")
        add("Lovni dnevi in noči" to "Na koledarju izberi datum in označi dan, noč pred datumom ali noč po njem. Vnesi vodo, takratno lokacijo, vreme, vabo in druge podatke. Lovni dan lahko obstaja brez ulova; opombe lahko dopolniš pozneje.")
        add("Dodajanje ulova in naknadna fotografija" to "Izberi fotografijo iz galerije ali fotoaparata ter vnesi datum, čas, težo in dolžino. Za naknadno fotografijo izberi že shranjen lovni dan/noč. Ulov prevzame njegovo vodo, lokacijo in vreme, ne trenutnega GPS. Manjkajoče podatke najprej dopolni v lovnem dnevu.")
        add("Fotografije, primerjava in javna objava" to "Foto AI je poskusna primerjava podobnosti, ne potrjena identifikacija posamezne ribe. Povezavo s primerkom preveri in potrdi. Novi ulovi se shranijo v osebno in javno evidenco. Javna objava je privzeto anonimna; osebni vnos ostane ohranjen. Fotografije vode pred objavo pregleda administrator.")
        add("Javna evidenca" to "Na vrhu so zadnji javno objavljeni ulovi v mreži 3 × 3. Izberi vodno telo za fotografije in zgodovino rib. Vzdevek je viden samo, če administrator to omogoči računu in ob ulovu izključiš anonimnost. E-pošta ni javna. Svoje objave lahko umakneš pri ulovu.")
        add("Račun, tema in varnost" to "V nastavitvah uredi vzdevek, spremeni geslo s potrditvijo trenutnega gesla ter izberi svetlo, temno ali sistemsko temo. E-pošta je vidna tebi; pooblaščeni administrator jo vidi v seznamu uporabnikov. Obnovitev po e-pošti je odvisna od omejitev ponudnika.")
        add("Informativni podatki in prenos" to "Datum je levo, zora/mrak desno. Časa z zvezdico veljata za izbrano vodo oziroma trenutno lokacijo po metodi ARSO in sta samo informativna, ne določata dovoljenega časa ribolova. Vreme je modelska ocena. APK preneseš iz zgornje vrstice spletne strani.")
        add("Pomoč in ponovitev namigov" to "V nastavitvah računa izbereš jezik in večjo pisavo ter prijaviš težavo. Priljubljene vode so na zemljevidu in pri vnosu. Zasebni osnutek omogoča nadaljevanje vpisa na isti napravi. Namige lahko znova odpreš v nastavitvah računa. Pogoji in zasebnost so dostopni v aplikaciji. Za pomoč: info@support.example. Če imaš administratorsko vlogo, so dodatne možnosti razložene v zavihku Admin.")
        // Added last so the admin page is always the final page and steps.size reflects the role.
        if (isAdmin) add("Administratorske možnosti" to "Admin omogoča urejanje prikaza, potrditev lokacij, pregled fotografij, uporabnikov, oglasov in izjem. Iskanje zajema celoten katalog. Vzdevek ne podeljuje administratorskih pravic.")
    }
    // Remembers that the hints were seen for this account, hides the dialog and notifies the caller.
    fun finish() {
        // The flag is written before hiding, so skipping, dismissing or finishing all count as
        // seen; apply saves in the background without blocking the UI.
        prefs.edit().putBoolean(seenKey, true).apply()
        visible.value = false
        onClose()
    }
    // While hidden, nothing is composed, and the step index keeps its last value.
    if (visible.value) {
        // onDismissRequest (back press or tapping outside) also calls finish, so closing the
        // dialog this way is recorded as seen too.
        AlertDialog(
            onDismissRequest = { finish() },
            confirmButton = { TextButton(onClick = { if (step.intValue == steps.lastIndex) finish() else step.intValue += 1 }) { androidx.compose.material3.Text(tr(if (step.intValue == steps.lastIndex) "Končaj" else "Naprej")) } },
            dismissButton = { TextButton(onClick = { finish() }) { androidx.compose.material3.Text(tr("Preskoči")) } },
            title = { androidx.compose.material3.Text("${tr("Prvi koraki")} · ${step.intValue + 1}/${steps.size}\n${tr(steps[step.intValue].first)}") },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each piece of displayed text passes through tr before it is shown; the title
                    // above adds a one-based counter, for example page index 2 of 11 shows "3/11".
                    androidx.compose.material3.Text(tr(steps[step.intValue].second))
                    // Back appears only after the first page, so the index never drops below 0.
                    // The confirm button advances until the index equals lastIndex and then calls
                    // finish, for example at index 10 of eleven pages.
                    if (step.intValue > 0) TextButton(onClick = { step.intValue -= 1 }) { androidx.compose.material3.Text(tr("Nazaj")) }
                }
            }
        )
    }
}
