package si.fenvania.app

/**
 * A personal specimen of one water, read with Gson from rd_specimens (select id,name) or the home
 * server's /specimens.
 */
data class ManualSpecimen(val id: Int, val name: String)
