// Stands for the database function rd_v1222 {action, payload}: the public journal (public with its filters, 100
// a page; shared, one published catch), the waters to browse (catalog), sharing an own catch (share_preview;
// revise_v1 edits it and publishes or withdraws it; an admin may do both to any published catch), the caller's
// standing (loyalty), the ranking (contributors), the caller's published catches (shares) and what others did with
// them (inbox: likes and saves), and for admins every published catch with its owner (admin_catches, 50 a page).
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.text

object RdV1222 : Action {
    override fun run(call: Call): MockResponse = answer {
        val p = call.payload()
        val project = call.project
        val pc = PublicCatches(project)
        when (val action = call.action()) {
            "public" -> {
                val water = p.text("water")?.trim().orEmpty()
                val species = p.text("species")?.trim().orEmpty()
                val from = p.text("from").orEmpty()
                val to = p.text("to").orEmpty()
                val weight = p.number("weight")
                pc.published().map { pc.card(it, call.user) }.filter { card ->
                    (water.isEmpty() || card.text("lake_name").orEmpty().contains(water, true) || card.text("catalog_url") == water) &&
                        (species.isEmpty() || card.text("fish_species").orEmpty().contains(species, true)) &&
                        (from.isEmpty() || card.text("sort_date")!! >= from) && (to.isEmpty() || card.text("sort_date")!! <= to) &&
                        (weight == null || (card.number("weight_kg") ?: 0.0) >= weight)
                }.let { cards -> if (p.text("sort") == "weight") cards.sortedByDescending { it.number("weight_kg") ?: -1.0 } else cards }
                    .drop(p.int("offset")).take(100).toArray()
            }
            "shared" -> pc.publication(p.text("id"))?.let { pc.catchRow(p.text("id")) }?.let { pc.card(it, call.user) } ?: JsonNull.INSTANCE
            "catalog" -> project.rows("rd_waters").filter { it.text("catalog_url") != null }.sortedBy { it.text("name").orEmpty() }
                .map { it.copyOf("id", "name", "catalog_url") }.toArray()
            "share_preview" -> preview(pc, own(call, pc, p))
            "revise_v1" -> {
                val catch = own(call, pc, p)
                catch.addProperty("fish_species", p.text("fish_species")?.trim()?.takeIf { it.isNotEmpty() })
                catch.addProperty("weight_kg", p.number("weight_kg"))
                catch.addProperty("length_cm", p.number("length_cm"))
                catch.addProperty("caught_at", p.text("caught_at")?.takeIf { it.isNotBlank() } ?: invalid("caught_at"))
                catch.addProperty("session_id", p.text("session_id")?.trim()?.takeIf { it.isNotEmpty() })
                catch.addProperty("bait", p.text("bait")?.trim().orEmpty())
                catch.addProperty("fishing_method", p.text("fishing_method")?.trim().orEmpty())
                catch.addProperty("share_exact_location", p.bool("share_exact_location"))
                val policy = p.text("publication_policy")?.takeIf { it == "publish" || it == "private" } ?: invalid("publication_policy")
                catch.addProperty("publication_policy", policy)
                catch.addProperty("updated_at", Project.now())
                if (policy == "private") {
                    project.rows("rd_public_catches").removeIf { it.text("catch_id") == catch.text("id") }
                } else if (pc.publication(catch.text("id")) == null) {
                    project.rows("rd_public_catches") += JsonObject().apply {
                        add("catch_id", catch.get("id"))
                        addProperty("owner_id", catch.text("owner_id"))
                        addProperty("confirmed", false)
                        addProperty("created_at", Project.now())
                    }
                }
                preview(pc, catch)
            }
            "loyalty" -> {
                val user = call.signedIn()
                JsonObject().apply {
                    addProperty("count", project.rows("rd_catches").count { it.text("owner_id") == user.id })
                    addProperty("loyalty", pc.loyal(user.id))
                }
            }
            "contributors" -> call.signedIn().let { pc.ranking().toArray() }
            "shares" -> {
                val user = call.signedIn()
                pc.published().filter { it.text("owner_id") == user.id }.map { pc.card(it, user) }.toArray()
            }
            "inbox" -> {
                val user = call.signedIn()
                val mine = pc.published().filter { it.text("owner_id") == user.id }.mapNotNull { it.text("id") }.toSet()
                val likes = project.rows("rd_catch_likes").filter { it.text("catch_id") in mine && it.text("user_id") != user.id }
                    .map { event("like", it, "catch_id") }
                val saves = project.rows("rd_shared_catches").filter { it.text("source_post_id") in mine && it.text("owner_id") != user.id }
                    .map { event("save", it, "source_post_id") }
                (likes + saves).sortedByDescending { it.text("created_at").orEmpty() }.toArray()
            }
            "admin_catches" -> {
                call.requireAdmin()
                pc.published().drop(p.int("offset")).take(50).map { catch ->
                    pc.card(catch, call.user).apply {
                        addProperty("email", project.users.firstOrNull { it.id == catch.text("owner_id") }?.email)
                        addProperty("published_at", pc.publication(catch.text("id"))?.text("created_at"))
                    }
                }.toArray()
            }
            else -> unknownAction(action)
        }
    }

    /** The caller's own catch named by the payload's id, or for an admin any published catch. */
    private fun own(call: Call, pc: PublicCatches, p: JsonObject): JsonObject {
        val user = call.signedIn()
        return pc.catchRow(p.text("id"))?.takeIf { it.text("owner_id") == user.id || call.admin && pc.publication(it.text("id")) != null }
            ?: notFound("Ulov ne obstaja.")
    }

    /** A like or a save of one of the caller's catches, named by [column] in [row]. */
    private fun event(kind: String, row: JsonObject, column: String) = JsonObject().apply {
        addProperty("kind", kind)
        add("catch_id", row.get(column))
        addProperty("created_at", row.text("created_at"))
    }

    private fun preview(pc: PublicCatches, catch: JsonObject): JsonObject =
        catch.copyOf("id", "fish_species", "weight_kg", "length_cm", "caught_at", "photo_path", "thumbnail_path").apply {
            addProperty("lake_name", catch.text("lake_name") ?: pc.water(catch)?.text("name"))
            addProperty("nickname", pc.nickname(catch.text("owner_id"), catch))
            addProperty("published", pc.publication(catch.text("id")) != null)
        }
}
