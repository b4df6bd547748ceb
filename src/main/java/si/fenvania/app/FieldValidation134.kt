/*
 * Checks user-typed numbers, coordinates and short texts, accepting a comma as the decimal
 * separator.
 */
package si.fenvania.app

fun validOptionalMeasure134(value: String): Boolean {
    if (value.isBlank()) return true
    // "2,5" becomes 2.5 and passes. "0" or "-1" fail.
    val number = value.replace(',', '.').toDoubleOrNull()
    return number != null && number.isFinite() && number > 0
}

fun coordinateNumber134(value: String, latitude: Boolean): Double? {
    val number = value.trim().replace(',', '.').toDoubleOrNull() ?: return null
    if (!number.isFinite()) return null
    val range = if (latitude) -90.0..90.0 else -180.0..180.0
    // Bounds are inclusive, so latitude "90" passes and "90,5" gives null.
    return number.takeIf { it in range }
}

fun validCoordinateInput134(value: String, latitude: Boolean): Boolean {
    return coordinateNumber134(value, latitude) != null
}

fun validOptionalNumber134(value: String): Boolean {
    if (value.isBlank()) return true
    val number = value.trim().replace(',', '.').toDoubleOrNull()
    return number != null && number.isFinite()
}

/**
 * '@' and control characters are rejected anywhere in the text, blank or not.
 */
fun validFishText134(value: String, required: Boolean = true, maxLength: Int = 80): Boolean =
    (!required || value.isNotBlank()) && value.length <= maxLength && value.none { it == '@' || Character.isISOControl(it) }
