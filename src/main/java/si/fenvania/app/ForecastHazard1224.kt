/*
 * Immutable record of one forecast hazard window with its triggering hourly values.
 */
package si.fenvania.app

internal data class ForecastHazard1224(
    val start: Long,
    val end: Long,
    val categories: List<String>,
    val rain: Double?,
    val wind: Double?,
    val temperature: Double?
)
