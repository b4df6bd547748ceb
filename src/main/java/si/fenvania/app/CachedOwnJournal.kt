package si.fenvania.app

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser

// Reads the journal cached on disk, or null when nothing is stored.
suspend fun cachedOwnJournal(context: Context, diskKey: String): JsonObject? =
    DiskCache1224.read(context, diskKey)?.let { JsonParser.parseString(it.toString(Charsets.UTF_8)).asJsonObject }
