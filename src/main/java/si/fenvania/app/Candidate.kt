/*
 * Immutable value holding a specimen id, a name and three Double scores.
 */
package si.fenvania.app

data class Candidate(val specimen_id: Int, val name: String, val score: Double, val global_score: Double, val local_score: Double)
