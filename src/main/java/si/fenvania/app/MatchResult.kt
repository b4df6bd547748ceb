/*
 * Pairs a decision string with a list of candidates, compared by value.
 */
package si.fenvania.app

data class MatchResult(
    val decision: String,
    val candidates: List<Candidate>
)
