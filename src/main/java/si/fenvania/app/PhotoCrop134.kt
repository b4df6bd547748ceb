package si.fenvania.app

/**
 * The photo editor's crop in whole percentages of the rotated photo. The default keeps the whole
 * photo.
 */
data class PhotoCrop134(val left: Int = 0, val top: Int = 0, val width: Int = 100, val height: Int = 100)
