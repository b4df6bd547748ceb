/*
 * Holds a cache budget: photo space in MiB and a tile count.
 */
package si.fenvania.app

data class CacheBudget(val photoMiB: Int, val tileCount: Int,)
