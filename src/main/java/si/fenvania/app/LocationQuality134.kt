package si.fenvania.app

/**
 * Grades a location fix: "invalid" when the coordinates fail validation, "stale" when the fix is
 * older than two minutes, "approximate" when its accuracy is unknown (NaN) or worse than 100 m,
 * otherwise "ready".
 */
fun locationQuality134(lat: Double, lon: Double, accuracyM: Double, ageMs: Long): String = when {
    !validateWaterCoordinates134(lat, lon).valid -> "invalid"
    ageMs > 2 * 60 * 1000 -> "stale"
    accuracyM.isNaN() || accuracyM > 100.0 -> "approximate"
    else -> "ready"
}
