package si.fenvania.app

/**
 * Date (yyyy-MM-dd), time (HH:mm) and position read from a photo's EXIF; null where the photo has
 * none.
 */
data class PhotoHints(
    val date: String? = null,
    val time: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
