package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * The journal screen of the map home: the own journal when personal is set, otherwise the public
 * journal. The public journal needs the direct Supabase API and shows nothing without it. A null
 * token is passed on as blank.
 */
@Composable
fun Journal122(
    api: Api,
    context: Context,
    token: String?,
    lake: Lake?,
    direct: SupabaseApi?,
    personal: Boolean,
    onClose: () -> Unit,
) {
    if (personal) OwnJournal1222(api, direct, context, token.orEmpty(), lake, null, onClose)
    else if (direct != null) PublicJournalTools1222(direct, context, token.orEmpty())
}
