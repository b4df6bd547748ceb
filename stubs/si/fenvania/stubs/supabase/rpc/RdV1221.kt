// Stands for the database function rd_v1221 {action, payload}: whether links of catches to public fish need a
// confirmation (config, set_config), an admin allowing a user's nickname on public catches (allow_nickname),
// the latest published catches, on one water or everywhere (latest), publishing a catch, linked to a public
// fish of its water or to a new one (publish), and public fish and own specimens that resemble a photo (suggest:
// cosine of the photo features stored by rd_v12 features, and how well the name matches).
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdV1221 : Action {
    override fun run(call: Call): MockResponse = answer {
        val p = call.payload()
        val project = call.project
        val pc = PublicCatches(project)
        when (val action = call.action()) {
            "config" -> project.controls().copyOf("require_catch_confirmations")
            "set_config" -> {
                call.requireAdmin()
                project.controls().apply { addProperty("require_catch_confirmations", p.bool("require_catch_confirmations")) }
                    .copyOf("require_catch_confirmations")
            }
            "allow_nickname" -> {
                call.requireAdmin()
                val userId = p.text("user_id")?.takeIf { id -> project.users.any { it.id == id } } ?: notFound("Uporabnik ne obstaja.")
                project.userControls(userId).apply { addProperty("nickname_publication_enabled", p.bool("enabled")) }
                    .copyOf("user_id", "nickname_publication_enabled")
            }
            "latest" -> {
                val url = p.text("catalog_url")?.takeIf { it.isNotBlank() }
                pc.published().filter { url == null || pc.water(it)?.text("catalog_url") == url }.take(20)
                    .map { pc.card(it, call.user) }.toArray()
            }
            "publish" -> publish(call, p, pc)
            "suggest" -> suggest(call, p, pc)
            else -> unknownAction(action)
        }
    }

    private fun publish(call: Call, p: JsonObject, pc: PublicCatches): JsonObject {
        val user = call.signedIn()
        val project = call.project
        val catch = pc.catchRow(p.text("catch_id"))?.takeIf { it.text("owner_id") == user.id } ?: notFound("Ulov ne obstaja.")
        val fishId = p.text("fish_id")?.takeIf { it.isNotBlank() }
        val name = p.text("name")?.trim().orEmpty()
        val fish = when {
            fishId != null -> {
                if (project.controls().bool("require_catch_confirmations") && !p.bool("confirmed")) {
                    invalid("Povezavo z izbranim primerkom je treba potrditi.")
                }
                project.row("rd_public_fish", "id", fishId)?.takeIf { it.text("lake_id") == catch.text("lake_id") }
                    ?: invalid("Primerek ni na vodi tega ulova.")
            }
            name.isNotEmpty() -> JsonObject().apply {
                addProperty("id", project.nextId("rd_public_fish"))
                add("lake_id", catch.get("lake_id"))
                addProperty("name", name.take(120))
                addProperty("owner_id", user.id)
                addProperty("created_at", Project.now())
            }.also { project.rows("rd_public_fish") += it }
            else -> null
        }
        val publication = pc.publication(catch.text("id")) ?: JsonObject().apply {
            add("catch_id", catch.get("id"))
            addProperty("owner_id", user.id)
            addProperty("created_at", Project.now())
        }.also { project.rows("rd_public_catches") += it }
        publication.add("fish_id", fish?.get("id"))
        publication.addProperty("confirmed", p.bool("confirmed"))
        return pc.card(catch, user)
    }

    private fun suggest(call: Call, p: JsonObject, pc: PublicCatches): JsonArray {
        val user = call.signedIn()
        val project = call.project
        val lakeId = p.text("lake_id") ?: invalid("lake_id")
        val species = p.text("fish_species")?.trim().orEmpty()
        val name = p.text("name")?.trim().orEmpty()
        val features = p.get("features")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asDouble }.orEmpty()
        val published = pc.published()
        // Public fish of the water with their published catches, and the caller's own specimens with their catches.
        val candidates = project.rows("rd_public_fish").filter { it.text("lake_id") == lakeId }.map { fish ->
            Triple(fish, published.filter { pc.publication(it.text("id"))?.text("fish_id") == fish.text("id") }, false)
        } + project.rows("rd_specimens").filter { it.text("lake_id") == lakeId && it.text("owner_id") == user.id }.map { specimen ->
            Triple(specimen, project.rows("rd_catches").filter { it.text("owner_id") == user.id && it.text("specimen_id") == specimen.text("id") }
                .sortedByDescending { it.text("caught_at").orEmpty() }, true)
        }
        return candidates.filter { (_, catches, _) -> catches.isNotEmpty() }.map { (row, catches, specimen) ->
            val latest = catches.first()
            JsonObject().apply {
                addProperty("name", row.text("name"))
                addProperty("fish_species", latest.text("fish_species").orEmpty())
                addProperty("visual_score", catches.maxOf { similarity(features, storedFeatures(project, it.text("id"))) })
                addProperty("name_score", nameScore(name, row.text("name").orEmpty()))
                addProperty("photo_path", latest.text("thumbnail_path") ?: latest.text("photo_path"))
                add("fish_id", if (specimen) null else row.get("id"))
                add("specimen_id", if (specimen) row.get("id") else null)
                addProperty("own", specimen || catches.any { it.text("owner_id") == user.id })
            }
        }.filter { species.isEmpty() || it.text("fish_species").equals(species, ignoreCase = true) }
            .sortedByDescending { it.number("visual_score")!! + it.number("name_score")!! }.take(10).toArray()
    }

    private fun storedFeatures(project: Project, catchId: String?): List<Double> =
        project.row("rd_catch_features", "catch_id", catchId)?.getAsJsonArray("features")?.map { it.asDouble }.orEmpty()

    /** Cosine similarity; 0 when either vector is missing or the lengths differ. */
    private fun similarity(a: List<Double>, b: List<Double>): Double {
        if (a.isEmpty() || a.size != b.size) return 0.0
        val norm = sqrt(a.sumOf { it * it }) * sqrt(b.sumOf { it * it })
        return if (norm == 0.0) 0.0 else a.indices.sumOf { a[it] * b[it] } / norm
    }

    private fun nameScore(asked: String, name: String): Double = when {
        asked.isEmpty() -> 0.0
        asked.equals(name, ignoreCase = true) -> 1.0
        name.contains(asked, ignoreCase = true) || asked.contains(name, ignoreCase = true) -> 0.5
        else -> 0.0
    }
}
