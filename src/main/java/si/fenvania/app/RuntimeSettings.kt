package si.fenvania.app

/**
 * The single rd_runtime_settings row (id 1), read and written with Gson. Every field has a default,
 * so RuntimeSettings() stands in until the row is loaded and a row missing a column still reads.
 */
data class RuntimeSettings(
    val backend_mode: String = "supabase",
    val home_api_url: String = "",
    val hide_catalog: Boolean = false,
    val satellite_enabled: Boolean = false,
    val show_flowing_waters: Boolean = false,
    val theme_preset: String = "forest",
    val background_preset: String = "pond",
    val background_image: String = "",
    val coordinate_set: String = "existing",
)
