// Stands for the public side of the catch journal that several database functions read: which catches are
// published (rd_public_catches: catch_id, owner_id, fish_id, confirmed, created_at), the public fish they are
// linked to (rd_public_fish: id, lake_id, name), likes (rd_catch_likes) and catches saved by others
// (rd_shared_catches), the name shown for an angler, and the loyalty ranking: the five users with the most
// catches, ties going to the earlier first catch, then to the account id.
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonObject
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.User
import si.fenvania.stubs.supabase.asLongOrNull
import si.fenvania.stubs.supabase.text

internal class PublicCatches(private val project: Project) {
    fun catchRow(id: String?): JsonObject? = project.row("rd_catches", "id", id)

    fun publication(catchId: String?): JsonObject? = project.row("rd_public_catches", "catch_id", catchId)

    /** The published catches, the latest catch first. */
    fun published(): List<JsonObject> = project.rows("rd_public_catches").mapNotNull { catchRow(it.text("catch_id")) }
        .sortedWith(compareByDescending<JsonObject> { it.text("caught_at").orEmpty() }.thenByDescending { it.get("id")?.asLongOrNull() ?: 0L })

    fun water(catch: JsonObject): JsonObject? = project.row("rd_waters", "id", catch.text("lake_id"))

    /** The nickname where an admin allowed it for the owner and the catch is not anonymous, else "Anonimno". */
    fun nickname(ownerId: String?, catch: JsonObject? = null): String {
        val nickname = project.row("rd_profiles", "owner_id", ownerId)?.text("nickname").orEmpty()
        val allowed = ownerId != null && project.userControls(ownerId).bool("nickname_publication_enabled")
        return if (allowed && nickname.isNotBlank() && catch?.bool("public_anonymous") != true) nickname else "Anonimno"
    }

    /** Every user with catches, ranked: {rank, user_id, nickname, count, first_catch_at, loyalty}. */
    fun ranking(): List<JsonObject> = project.rows("rd_catches").groupBy { it.text("owner_id").orEmpty() }
        .map { (owner, catches) -> Triple(owner, catches.size, catches.mapNotNull { it.text("caught_at") }.minOrNull().orEmpty()) }
        .sortedWith(compareByDescending<Triple<String, Int, String>> { it.second }.thenBy { it.third }.thenBy { it.first })
        .mapIndexed { index, (owner, count, first) ->
            JsonObject().apply {
                addProperty("rank", index + 1)
                addProperty("user_id", owner)
                addProperty("nickname", nickname(owner))
                addProperty("count", count)
                addProperty("first_catch_at", first)
                addProperty("loyalty", index < 5)
            }
        }

    fun loyal(ownerId: String?): Boolean = ranking().take(5).any { it.text("user_id") == ownerId }

    /** One published catch as the public lists read it (both the journal's and the water panel's names). */
    fun card(catch: JsonObject, viewer: User?): JsonObject {
        val id = catch.text("id")
        val owner = catch.text("owner_id")
        val water = water(catch)
        val fish = project.row("rd_public_fish", "id", publication(id)?.text("fish_id"))
        val (date, time) = localDateTime(catch.text("caught_at"))
        val image = catch.text("thumbnail_path") ?: catch.text("photo_path")
        val likes = project.rows("rd_catch_likes").count { it.text("catch_id") == id }
        return catch.copyOf("id", "lake_id", "fish_species", "weight_kg", "length_cm", "caught_at", "photo_path", "thumbnail_path", "bait").apply {
            addProperty("catch_id", catch.get("id")?.asLongOrNull())
            addProperty("user_id", owner)
            addProperty("lake_name", catch.text("lake_name") ?: water?.text("name"))
            addProperty("water", catch.text("lake_name") ?: water?.text("name"))
            addProperty("catalog_url", water?.text("catalog_url"))
            addProperty("species", catch.text("fish_species").orEmpty())
            addProperty("fish_id", fish?.get("id")?.asLongOrNull())
            addProperty("fish", fish?.text("name").orEmpty())
            addProperty("weight", catch.text("weight_kg")?.let { "$it kg" }.orEmpty())
            addProperty("length", catch.text("length_cm")?.let { "$it cm" }.orEmpty())
            addProperty("sort_date", date)
            addProperty("sort_time", time)
            addProperty("sort_year", date.take(4).toIntOrNull())
            addProperty("sort_month", date.drop(5).take(2).toIntOrNull())
            addProperty("image_path", image)
            addProperty("favorite_bait", favoriteBait(owner))
            addProperty("nickname", nickname(owner, catch))
            addProperty("public_name", nickname(owner, catch))
            addProperty("loyalty", loyal(owner))
            addProperty("likes_count", likes)
            addProperty("shared_catch", viewer != null && saved(viewer.id, id) != null)
        }
    }

    fun saved(userId: String, catchId: String?): JsonObject? = project.rows("rd_shared_catches")
        .firstOrNull { it.text("owner_id") == userId && it.text("source_post_id") == catchId }

    /** The bait the owner names most often in their catches (the first named on a tie). */
    private fun favoriteBait(ownerId: String?): String = project.rows("rd_catches")
        .filter { it.text("owner_id") == ownerId }.mapNotNull { it.text("bait")?.trim()?.takeIf(String::isNotEmpty) }
        .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key.orEmpty()
}
