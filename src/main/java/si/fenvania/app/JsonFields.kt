package si.fenvania.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// The callers' two-argument form of the JsonObject.str/flag/rows extensions (V12Screens.kt), kept in
// this file so that the JVM signatures do not clash. A null object reads like a missing key.
fun str(obj: JsonObject?, key: String): String = obj?.str(key) ?: ""
fun flag(obj: JsonObject?, key: String): Boolean = obj?.flag(key) ?: false
fun rows(obj: JsonObject?, key: String): JsonArray = obj?.rows(key) ?: JsonArray()
