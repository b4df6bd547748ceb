/*
 * Immutable snapshot of loaded versus total amounts for one request id.
 */
package si.fenvania.app

internal data class PhotoUploadProgress134(val requestId: String, val loaded: Long, val total: Long)
