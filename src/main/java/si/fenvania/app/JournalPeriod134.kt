/*
 * Converts a year and optional month into inclusive ISO first and last dates, and maps such a date
 * pair back to its year and month.
 */
package si.fenvania.app

import java.time.YearMonth

fun journalRange134(year: String, month: String = ""): Pair<String, String> {
    // The year must be four digits within 1900..2200, otherwise IllegalArgumentException is
    // thrown.
    val requestedYear = if (year.matches(Regex("\\d{4}"))) year.toInt() else throw IllegalArgumentException("Preveri leto.")
    if (requestedYear !in 1900..2200) throw IllegalArgumentException("Preveri leto.")
    val requestedMonth = if (month.isEmpty()) null
        else if (month.matches(Regex("\\d{1,2}")) && month.toInt() in 1..12) month.toInt()
        else throw IllegalArgumentException("Preveri mesec.")
    val from = if (requestedMonth == null) "$year-01-01" else YearMonth.of(year.toInt(), requestedMonth).atDay(1).toString()
    // For example, ("2024", "2") gives ("2024-02-01", "2024-02-29").
    val to = if (requestedMonth == null) "$year-12-31" else YearMonth.of(year.toInt(), requestedMonth).atEndOfMonth().toString()
    return from to to
}

fun journalPeriod134(from: String, to: String): Pair<String, String> {
    if (!from.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || !to.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "" to ""
    val year = from.take(4)
    val month = from.substring(5, 7).toInt().toString()
    return runCatching {
        when (from to to) {
            // A whole year is matched first, so ("2024-01-01", "2024-12-31") gives ("2024", "").
            journalRange134(year) -> year to ""
            // A pair that is neither a whole year nor a whole month gives empty strings.
            journalRange134(year, month) -> year to month
            else -> "" to ""
        }
    }.getOrDefault("" to "")
}
