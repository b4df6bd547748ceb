/*
 * Declares an empty class with no members, state or behavior.
 */
package si.fenvania.app

class ShareCard134KtExternalSyntheticBackportWithForwarding0
