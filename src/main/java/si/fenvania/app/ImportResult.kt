/*
 * Counts and per-item error maps from an import.
 */
package si.fenvania.app

data class ImportResult(val created_specimens: Int, val imported_images: Int, val errors: List<Map<String, String>>)
