package si.fenvania.app

/**
 * A journal water, read with Gson from rd_waters (select id,name,catalog_url) or the home server's
 * /lakes. catalog_url ties it to a catalog water and may be missing.
 */
data class Lake(val id: Int, val name: String, val catalog_url: String? = null)
