/*
 * Compile-time constants naming the legal document version and the terms and privacy digests.
 */
package si.fenvania.app

object LegalDocuments { const val VERSION = "2026-10-21-draft.6"; const val TERMS_SHA = "c48763bf4c6edcf9165da2ae1b56d504501257f83c474065347c9f00b31b00e3"; const val PRIVACY_SHA = "0c03ff7cdcdc612bfbd183cee5c0a39b1b4a84250a9b85a2afe136780db04bd0" }
