package si.fenvania.app

/**
 * Lakes whose name contains the typed text, case ignored, in their loaded order.
 */
fun matchingLakes(lakes: List<Lake>, query: String): List<Lake> =
    lakes.filter { it.name.contains(query.trim(), ignoreCase = true) }
