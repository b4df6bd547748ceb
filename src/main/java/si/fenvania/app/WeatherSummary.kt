/*
 * Turns a numeric weather code and the measurements of a ContextData into two lines of Slovenian
 * text.
 */
package si.fenvania.app

import java.util.Locale

/**
 * Slovenski opis vremena za številsko vremensko kodo.
 */
fun weatherDescription(code: Int?): String =
    when (code) {
        // Null and any code not listed here fall through to the else text, so a string is always
        // returned.
        0 -> "Jasno"
        1 -> "Pretežno jasno"
        2 -> "Delno oblačno"
        3 -> "Oblačno"
        45, 48 -> "Megla"
        51, 53, 55 -> "Rosenje"
        56, 57 -> "Ledeno rosenje"
        61, 63, 65 -> "Dež"
        66, 67 -> "Ledeni dež"
        71, 73, 75, 77 -> "Sneg"
        80, 81, 82 -> "Dežne plohe"
        85, 86 -> "Snežne plohe"
        95 -> "Nevihta"
        96, 99 -> "Nevihta s točo"
        97 -> "Močna nevihta"
        else -> "Vremenski opis ni na voljo"
    }

fun weatherSummary(w: ContextData): String {
    // Eno decimalno mesto v slovenskem zapisu, pomišljaj, če vrednosti ni.
    fun number(d: Double?): String = d?.let { String.format(Locale.forLanguageTag("sl"), "%.1f", it) }
        ?: "–"

    // Code 0 with temperature 21.46 gives "Jasno · 21,5 °C", because the Slovenian locale writes a
    // decimal comma after rounding to one place.
    return "${weatherDescription(w.weather_code)} · ${number(w.temperature_c)} °C\n" +
        "Zračni tlak pri tleh: ${number(w.pressure_hpa)} hPa · vlaga ${number(w.humidity_pct)} %"
}
