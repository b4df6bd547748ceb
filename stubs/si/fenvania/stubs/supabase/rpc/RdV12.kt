// Stands for the database function rd_v12 {action, payload}: the app's release and ads (config without a
// sign-in, release, save_release, save_ad, set_controls), the admin's lists (admin_data, users, set_user_ads),
// shared water locations (locations, propose_location, review_location), water photos (add_water_photo,
// review_photo), a water's public page (water) and the photo features of a catch (features). Admin actions
// check rd_admins; rows live in rd_release, rd_controls, rd_ads, rd_user_controls, rd_water_locations,
// rd_water_photos and rd_catch_features.
package si.fenvania.stubs.supabase.rpc

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.supabase.Action
import si.fenvania.stubs.supabase.Call
import si.fenvania.stubs.supabase.Project
import si.fenvania.stubs.supabase.asLongOrNull
import si.fenvania.stubs.supabase.text

object RdV12 : Action {
    private val releaseColumns = arrayOf("version_name", "version_code", "minimum_code", "apk_url", "sha256", "notes")
    private val adColumns = arrayOf("id", "enabled", "photo_path", "target_url", "label")

    override fun run(call: Call): MockResponse = answer {
        val p = call.payload()
        val project = call.project
        when (val action = call.action()) {
            "config" -> JsonObject().apply {
                add("release", release(project))
                addProperty("test_notice", project.controls().bool("test_notice"))
                val off = project.controls().bool("all_ads_disabled") || call.user?.let { project.userControls(it.id).bool("ads_disabled") } == true
                add("ads", if (off) JsonArray() else ads(project).filter { it.bool("enabled") && !it.text("photo_path").isNullOrBlank() }.toArray())
            }
            "release" -> call.requireAdmin().let { release(project) }
            "save_release" -> {
                call.requireAdmin()
                val row = project.rows("rd_release").firstOrNull() ?: JsonObject().also { project.rows("rd_release") += it }
                row.addProperty("version_name", p.text("version_name").orEmpty())
                row.addProperty("version_code", p.number("version_code")?.toInt() ?: invalid("version_code"))
                row.addProperty("minimum_code", p.number("minimum_code")?.toInt() ?: invalid("minimum_code"))
                listOf("apk_url", "sha256", "notes").forEach { row.addProperty(it, p.text(it).orEmpty()) }
                row.addProperty("updated_at", Project.now())
                release(project)
            }
            "admin_data" -> {
                call.requireAdmin()
                JsonObject().apply {
                    add("controls", project.controls().copyOf("all_ads_disabled", "test_notice"))
                    add("ads", ads(project).toArray())
                    add("locations", project.rows("rd_water_locations").filter { it.text("status") == "pending" }
                        .map { it.copyOf("id", "catalog_url", "latitude", "longitude", "created_at").withName(project) }.toArray())
                    add("photos", project.rows("rd_water_photos").filter { it.text("status") == "pending" }
                        .map { it.copyOf("id", "catalog_url", "photo_path", "caption", "created_at").withName(project) }.toArray())
                }
            }
            "set_controls" -> {
                call.requireAdmin()
                val controls = project.controls()
                listOf("all_ads_disabled", "test_notice").filter { p.has(it) }.forEach { controls.addProperty(it, p.bool(it)) }
                controls.copyOf("all_ads_disabled", "test_notice")
            }
            "save_ad" -> {
                call.requireAdmin()
                val id = p.text("id")?.takeIf { it.isNotBlank() }
                val ad = if (id == null) JsonObject().apply { addProperty("id", project.nextId("rd_ads")) }.also { project.rows("rd_ads") += it }
                else project.row("rd_ads", "id", id) ?: notFound("Oglas ne obstaja.")
                ad.addProperty("enabled", p.bool("enabled"))
                listOf("photo_path", "target_url", "label").forEach { ad.addProperty(it, p.text(it).orEmpty()) }
                ad.copyOf(*adColumns)
            }
            "users" -> {
                call.requireAdmin()
                val search = p.text("search").orEmpty().trim()
                val pc = PublicCatches(project)
                project.users.filter { search.isEmpty() || it.email.contains(search, true) || pc.nickname(it.id).contains(search, true) }
                    .sortedBy { it.email }.drop(p.int("offset")).take(50).map { user ->
                        JsonObject().apply {
                            addProperty("id", user.id)
                            addProperty("email", user.email)
                            addProperty("created_at", user.createdAt)
                            addProperty("email_confirmed_at", user.confirmedAt)
                            addProperty("admin", project.isAdmin(user))
                            addProperty("ads_disabled", project.userControls(user.id).bool("ads_disabled"))
                            addProperty("nickname_publication_enabled", project.userControls(user.id).bool("nickname_publication_enabled"))
                        }
                    }.toArray()
            }
            "set_user_ads" -> {
                call.requireAdmin()
                val userId = p.text("user_id")?.takeIf { id -> project.users.any { it.id == id } } ?: notFound("Uporabnik ne obstaja.")
                project.userControls(userId).apply { addProperty("ads_disabled", p.bool("disabled")) }.copyOf("user_id", "ads_disabled")
            }
            "locations" -> project.rows("rd_water_locations").filter { it.text("status") == "approved" }
                .map { it.copyOf("catalog_url", "latitude", "longitude") }.toArray()
            "propose_location" -> {
                val user = call.signedIn()
                val url = p.text("catalog_url")?.takeIf { it.isNotBlank() } ?: invalid("catalog_url")
                val confirmed = p.bool("confirm") && call.admin
                if (confirmed) project.rows("rd_water_locations").removeIf { it.text("catalog_url") == url && it.text("status") == "approved" }
                val row = JsonObject().apply {
                    addProperty("id", project.nextId("rd_water_locations"))
                    addProperty("catalog_url", url)
                    addProperty("latitude", p.number("latitude") ?: invalid("latitude"))
                    addProperty("longitude", p.number("longitude") ?: invalid("longitude"))
                    addProperty("status", if (confirmed) "approved" else "pending")
                    addProperty("owner_id", user.id)
                    addProperty("created_at", Project.now())
                }
                project.rows("rd_water_locations") += row
                row.copyOf("id", "catalog_url", "latitude", "longitude").apply { addProperty("confirmed", confirmed) }
            }
            "review_location" -> {
                call.requireAdmin()
                val row = project.row("rd_water_locations", "id", p.text("id"))?.takeIf { it.text("status") == "pending" }
                    ?: notFound("Predlog lokacije ne obstaja.")
                if (p.bool("approve")) {
                    project.rows("rd_water_locations").removeIf { it.text("catalog_url") == row.text("catalog_url") && it.text("status") == "approved" }
                }
                row.addProperty("status", if (p.bool("approve")) "approved" else "rejected")
                row.copyOf("id", "catalog_url", "status")
            }
            "add_water_photo" -> {
                val user = call.signedIn()
                val path = p.text("photo_path")?.takeIf { it.startsWith(user.id + "/") && "rd-media/$it" in project.objects }
                    ?: invalid("photo_path")
                val row = JsonObject().apply {
                    addProperty("id", project.nextId("rd_water_photos"))
                    addProperty("catalog_url", p.text("catalog_url")?.takeIf { it.isNotBlank() } ?: invalid("catalog_url"))
                    addProperty("photo_path", path)
                    addProperty("caption", p.text("caption").orEmpty().take(180))
                    addProperty("status", if (call.admin) "approved" else "pending")
                    addProperty("cover", false)
                    addProperty("owner_id", user.id)
                    addProperty("created_at", Project.now())
                }
                project.rows("rd_water_photos") += row
                row.copyOf("id", "status")
            }
            "review_photo" -> {
                call.requireAdmin()
                val row = project.row("rd_water_photos", "id", p.text("id")) ?: notFound("Fotografija ne obstaja.")
                val approve = p.bool("approve")
                row.addProperty("status", if (approve) "approved" else "rejected")
                if (approve && p.bool("cover")) {
                    project.rows("rd_water_photos").filter { it.text("catalog_url") == row.text("catalog_url") }.forEach { it.addProperty("cover", it === row) }
                }
                row.copyOf("id", "status", "cover")
            }
            "water" -> water(call, p.text("catalog_url").orEmpty())
            "features" -> {
                val user = call.signedIn()
                val catch = project.row("rd_catches", "id", p.text("catch_id"))?.takeIf { it.text("owner_id") == user.id }
                    ?: notFound("Ulov ne obstaja.")
                val features = p.get("features")?.takeIf { it.isJsonArray }?.asJsonArray ?: invalid("features")
                project.rows("rd_catch_features").removeIf { it.text("catch_id") == catch.text("id") }
                project.rows("rd_catch_features") += JsonObject().apply {
                    add("catch_id", catch.get("id"))
                    addProperty("owner_id", user.id)
                    add("features", features.deepCopy())
                    addProperty("model", p.text("model").orEmpty())
                    addProperty("created_at", Project.now())
                }
                JsonObject().apply {
                    add("catch_id", catch.get("id"))
                    addProperty("model", p.text("model").orEmpty())
                    addProperty("size", features.size())
                }
            }
            else -> unknownAction(action)
        }
    }

    private fun release(project: Project): JsonElement = project.rows("rd_release").firstOrNull()?.copyOf(*releaseColumns) ?: JsonNull.INSTANCE

    private fun ads(project: Project): List<JsonObject> =
        project.rows("rd_ads").sortedBy { it.get("id")?.asLongOrNull() ?: 0L }.map { it.copyOf(*adColumns) }

    /** Adds the water's name (from rd_waters) to a row that names the water by its catalog_url. */
    private fun JsonObject.withName(project: Project) = apply {
        addProperty("name", project.row("rd_waters", "catalog_url", text("catalog_url"))?.text("name") ?: text("catalog_url"))
    }

    /** A water's public page: its id, approved photos (the cover first, then the newest) and its public fish. */
    private fun water(call: Call, url: String): JsonObject {
        val project = call.project
        val lake = project.row("rd_waters", "catalog_url", url)
        val pc = PublicCatches(project)
        return JsonObject().apply {
            add("lake_id", lake?.get("id") ?: JsonNull.INSTANCE)
            add("photos", project.rows("rd_water_photos").filter { it.text("catalog_url") == url && it.text("status") == "approved" }
                .sortedWith(compareByDescending<JsonObject> { it.bool("cover") }.thenByDescending { it.text("created_at").orEmpty() })
                .map { it.copyOf("id", "photo_path", "caption") }.toArray())
            val published = pc.published()
            add("fish", project.rows("rd_public_fish").filter { lake != null && it.text("lake_id") == lake.text("id") }.mapNotNull { fish ->
                val catches = published.filter { pc.publication(it.text("id"))?.text("fish_id") == fish.text("id") }
                if (catches.isEmpty()) null else fish.copyOf("id", "name").apply {
                    add("catches", catches.map {
                        pc.card(it, call.user).copyOf("id", "thumbnail_path", "photo_path", "loyalty", "nickname", "caught_at", "weight_kg")
                    }.toArray())
                }
            }.toArray())
        }
    }
}
