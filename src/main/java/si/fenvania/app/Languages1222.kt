/*
 * Keeps the UI language as Compose state, saves choices in shared preferences, and translates
 * Slovenian source strings through per-language JSON dictionaries that are loaded lazily from
 * assets and cached per code.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Languages1222 {
    val names = linkedMapOf("sl" to "Slovenščina", "en" to "English", "hr" to "Hrvatski", "sr" to "Srpski", "bs" to "Bosanski", "ro" to "Română", "bg" to "Български", "it" to "Italiano", "hu" to "Magyar", "de" to "Deutsch")
    /**
     * Compose state, so UI that reads it through translate recomposes after change.
     */
    var code by mutableStateOf("sl")
    private var context: Context? = null
    private val dictionaries = ConcurrentHashMap<String, JSONObject>()
    /**
     * Runs only once, and a saved code missing from names leaves the default sl.
     */
    @Synchronized fun init(app: Context) { if (context != null) return; context = app.applicationContext; val saved = app.getSharedPreferences("rd-language", Context.MODE_PRIVATE).getString("code", "sl") ?: "sl"; if (saved in names) code = saved }
    /**
     * Before init, only code changes and nothing is saved.
     */
    fun change(choice: String) { if (choice !in names) return; context?.getSharedPreferences("rd-language", Context.MODE_PRIVATE)?.edit()?.putString("code", choice)?.apply(); code = choice }
    // Slovenian is the source text; other languages come from assets, and a missing or broken file caches an empty dictionary.
    fun translate(value: String): String {
        if (code == "sl") return value
        // Before init, context!! throws inside runCatching, so an empty dictionary is cached for
        // that code and never reloaded.
        val dictionary = dictionaries.getOrPut(code) { runCatching { JSONObject(context!!.assets.open("locales/$code.json").bufferedReader(Charsets.UTF_8).use { it.readText() }) }.getOrElse { JSONObject() } }
        // Matches on the trimmed key but replaces inside the original, so "  Jezik " keeps its
        // surrounding spaces around the translation.
        val trimmed = value.trim(); return if (dictionary.has(trimmed)) value.replace(trimmed, dictionary.optString(trimmed)) else value
    }
}
