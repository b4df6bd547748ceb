/*
 * Pairs an id with a query string as a data class.
 */
package si.fenvania.app

internal data class WaterSearch134(val id: String, val query: String)
