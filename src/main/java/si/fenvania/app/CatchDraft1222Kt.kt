/*
 * Holds the one lock object that serializes all draft file access.
 */
package si.fenvania.app

internal val draftIoLock1224 = Any()
