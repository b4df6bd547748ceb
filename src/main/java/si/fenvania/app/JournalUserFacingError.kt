package si.fenvania.app

/**
 * The message to show for a failed journal load. SupabaseApi already words its failures for the
 * user (ApiFailure); anything else gets the same generic message it uses.
 */
fun journalUserFacingError(error: Throwable): String =
    (error as? SupabaseApi.ApiFailure)?.message?.takeIf { it.isNotBlank() } ?: "Zahteva ni uspela. Poskusi znova."
