/*
 * Holds one recorded catch: lake and time as strings, weight and length, and optional photo,
 * weather, location, species and tackle details; only the first five properties have no default.
 */
package si.fenvania.app

/**
 * As a data class it gets equality, hashCode and copy over all 23 properties; share_exact_location
 * defaults to false.
 */
data class CatchItem(
    val id: Int,
    val lake: String,
    val caught_at: String,
    val weight_kg: Double?,
    val length_cm: Double?,
    val photo_path: String? = null,
    val temperature_c: Double? = null,
    val humidity_pct: Double? = null,
    val pressure_hpa: Double? = null,
    val weather_code: Int? = null,
    val lake_id: Int? = null,
    val session_id: String? = null,
    val fish_species: String? = null,
    val thumbnail_path: String? = null,
    val publication_policy: String? = null,
    val share_exact_location: Boolean = false,
    val photo_sha256: String? = null,
    val fish_name: String? = null,
    val notes: String? = null,
    val specimen_id: Int? = null,
    val bait: String? = null,
    val fishing_method: String? = null,
    val revision134: Long? = null,
)
