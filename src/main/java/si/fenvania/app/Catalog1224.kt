/*
 * Reads the bundled water catalog from app assets once and shares the parsed result with every
 * caller. snapshot starts a single async load on an IO scope and keeps its Deferred, so concurrent
 * and later callers await the same work. prewarm starts that load early and discards any failure.
 * load turns each catalog entry that is not import-excluded into a MapWater paired with its type,
 * adding data from optional geometry and source files that fall back to empty when they cannot be
 * read or parsed.
 */
package si.fenvania.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

// Shared, lazily loaded snapshot of the bundled water catalog.
object Catalog1224 {
    data class Snapshot(
        val waters: List<Pair<MapWater, String>>,
        val nonFlowingUrls: Set<String>,
    )

    /**
     * SupervisorJob keeps one failed load from cancelling the whole scope, so a retry can still
     * start on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guarded by synchronized(this); once a load succeeds, every later call gets the same Snapshot
     * without reading the assets again.
     */
    private var pending: Deferred<Snapshot>? = null

    fun prewarm(context: Context) {
        val app = context.applicationContext
        scope.launch { runCatching { snapshot(app) } }
    }

    suspend fun snapshot(context: Context): Snapshot {
        // Checking and setting under the lock means two concurrent first calls start only one
        // load.
        val task = synchronized(this) {
            pending ?: scope.async { load(context.applicationContext) }.also { pending = it }
        }
        return try {
            task.await()
        } catch (error: Exception) {
            // Allow a later call to retry once the shared load was cancelled or failed.
            if (task.isCompleted && task.isCancelled) {
                synchronized(this) { if (pending === task) pending = null }
            }
            throw error
        }
    }

    /**
     * Does blocking asset IO; a missing or malformed catalog.json throws to the caller.
     */
    internal fun load(context: Context): Snapshot {
        val source = context.assets.open("catalog.json")
            .bufferedReader().use { it.readText() }
        val waters = JSONObject(source).getJSONArray("waters")
        val geometries = runCatching {
            context.assets.open("water-geometries134.json")
                .bufferedReader().use { waterGeometries134(it.readText(), source) }
        }.getOrDefault(emptyMap())
        val sourceDocument = runCatching {
            context.assets.open("water-sources134.json").bufferedReader().use { it.readText() }
        }.getOrDefault("{}")
        val loaded = mutableListOf<Pair<MapWater, String>>()
        val nonFlowingSources = mutableSetOf<String>()
        for (i in 0 until waters.length()) {
            val water = waters.getJSONObject(i)
            if (water.optBoolean("import_excluded", false)) continue
            val type = water.optString("type")
            val sourceUrl = water.optString("url", "")
            // An entry is non-flowing only when neither type nor water_type equals "tekoča"; a
            // blank url still adds "" to the set.
            if (type != "tekoča" && water.optString("water_type") != "tekoča") {
                nonFlowingSources.add(sourceUrl)
            }
            val inlineCandidatesArray = water.optJSONArray("candidates")
            // A missing candidates array gives a range of length zero, so the !! below runs only
            // when the array exists.
            val inlineCandidates = (0 until (inlineCandidatesArray?.length() ?: 0)).map { candidateIndex ->
                val candidate = inlineCandidatesArray!!.getJSONObject(candidateIndex)
                WaterCandidate(candidate.getDouble("lat"), candidate.getDouble("lon"), candidate.optString("osm_name"))
            }
            // A blank url gets an index-based id, for example the entry at index 7 becomes
            // "catalog-missing-source:7".
            val mapId = sourceUrl.ifBlank { "catalog-missing-source:$i" }
            loaded.add(
                MapWater(
                    mapId,
                    water.optString("name", ""),
                    inlineCandidates.firstOrNull()?.lat ?: Double.NaN,
                    inlineCandidates.firstOrNull()?.lon ?: Double.NaN,
                    sourceUrl,
                    water.optString("manager"),
                    false,
                    inlineCandidates,
                    reviewedCoordinate13(water),
                    water.optJSONArray("fishing_categories")?.let { list ->
                        (0 until list.length()).map { list.optString(it) }.filter { it in FishingCategories13 }
                    }.orEmpty(),
                    water.optString("category_basis"),
                    parseNightFishing13(water),
                    type,
                    parsePermitReview134(water),
                    geometries[sourceUrl],
                    sourceInfo134(sourceDocument, sourceUrl, water.optString("manager")),
                ) to type
            )
        }
        return Snapshot(loaded.toList(), nonFlowingSources.toSet())
    }
}
