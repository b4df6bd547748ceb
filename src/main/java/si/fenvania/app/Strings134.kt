package si.fenvania.app

// Labels of the map's quick menu.
internal class Strings134(val catchJournal: String, val createTrip: String)

internal fun strings134(settings: RuntimeSettings): Strings134 = Strings134(tr("Dnevnik ulovov"), tr("Nov izlet"))
