/*
 * Holds one weather reading; description is required, the numbers nullable.
 */
package si.fenvania.app

data class SessionWeather122(
    val description: String,
    val temperature: Double?,
    val humidity: Double?,
    val pressure: Double?,
)
