/*
 * Records the permit source URL that was checked and when.
 */
package si.fenvania.app

import java.time.Instant

data class PermitReview134(val sourceUrl: String, val checkedAt: Instant)
