/*
 * Immutable value pairing a turn count and rotated size with a rectangle.
 */
package si.fenvania.app

internal data class PhotoRect134(val turns: Int, val rotatedWidth: Int, val rotatedHeight: Int, val x: Int, val y: Int, val width: Int, val height: Int)
