package si.fenvania.app

/** A latitude/longitude bounding box. */
data class ExpectedArea134(val south: Double, val north: Double, val west: Double, val east: Double)
