/*
 * Holds a species name together with its count.
 */
package si.fenvania.app

data class SpeciesCount134(val name: String, val count: Int)
