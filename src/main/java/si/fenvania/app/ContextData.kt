/*
 * Groups optional place names and weather readings, each field nullable.
 */
package si.fenvania.app

data class ContextData(
    val city: String?,
    val municipality: String?,
    val temperature_c: Double?,
    val humidity_pct: Double?,
    val pressure_hpa: Double?,
    val weather_code: Int?,
)
