package si.fenvania.app

import java.time.Instant

/**
 * An admin-reviewed position of a catalog water, built by reviewedCoordinate13. expiresAt is null
 * when the position does not expire.
 */
data class ReviewedCoordinate13(
    val lat: Double,
    val lon: Double,
    val source: String,
    val checkedAt: Instant,
    val expiresAt: Instant?,
)
