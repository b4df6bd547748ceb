// Stands for PostgREST at /rest/v1/<table>: GET, POST, PATCH and DELETE on the tables of Tables.kt under their row
// rules, with the query parts the app sends: select with renames (lake:lake_name), filters eq/neq/gt/gte/lt/lte/
// in/is and their not. forms, order (several columns, .asc/.desc/.nullsfirst/.nullslast), limit/offset,
// on_conflict, Prefer: return=representation and Prefer: resolution=merge-duplicates|ignore-duplicates (upsert);
// a date column refuses a day that does not exist.
package si.fenvania.stubs.supabase

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.jsonReply

internal class Rest(private val project: Project) {
    fun handle(call: Call, name: String): MockResponse {
        val table = tables[name]
            ?: return pgError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")
        val query = try {
            Query(call.url, filtered = call.method != "POST")
        } catch (e: IllegalArgumentException) {
            return pgError(400, "PGRST100", e.message.orEmpty())
        }
        val prefer = call.exchange.header("Prefer").orEmpty()
        val representation = "return=representation" in prefer
        val rows = project.rows(name)
        val admin = call.admin
        val visible = rows.filter { table.allows(table.read, it, call.user, admin) && query.matches(it) }
        return when (call.method) {
            "GET" -> jsonReply(200, query.page(visible).map(query::select).toJsonArray())
            "POST" -> insert(call, name, table, query, prefer, representation)
            "PATCH" -> {
                val patch = call.jsonObject() ?: return pgError(400, "PGRST102", "Empty or invalid json")
                val targets = visible.filter { table.allows(table.change, it, call.user, admin) }
                val changed = targets.map { row -> row.deepCopy().also { copy -> patch.entrySet().forEach { (k, v) -> copy.add(k, v) } } }
                changed.forEach { row -> if (!table.allows(table.change, row, call.user, admin)) return rlsError(call, name) }
                changed.forEach { row -> badDate(table, row)?.let { return it } }
                conflict(name, table, rows.without(targets), changed)?.let { return it }
                targets.zip(changed).forEach { (row, copy) -> copy.entrySet().forEach { (k, v) -> row.add(k, v) } }
                written(200, representation, query, targets)
            }
            "DELETE" -> {
                // A PATCH or DELETE with no filter reaches every visible row here. Supabase
                // refuses an UPDATE or DELETE without a WHERE clause.
                val targets = visible.filter { table.allows(table.change, it, call.user, admin) }
                rows.removeIf { row -> targets.any { it === row } }
                written(200, representation, query, targets)
            }
            else -> pgError(405, "PGRST117", "Unsupported HTTP method: ${call.method}")
        }
    }

    /** Adds the body's rows (one object or an array), or with a resolution preference merges them into rows they meet. */
    private fun insert(call: Call, name: String, table: Table, query: Query, prefer: String, representation: Boolean): MockResponse {
        val body = call.json()
        val items = when {
            body is JsonObject -> listOf(body)
            // The objects of an array may carry different keys here. PostgREST refuses a bulk body
            // whose objects do not all have the same keys.
            body is JsonArray && body.all { it.isJsonObject } -> body.map { it.asJsonObject }
            else -> return pgError(400, "PGRST102", "Empty or invalid json")
        }
        val rows = project.rows(name)
        val admin = call.admin
        val merge = "resolution=merge-duplicates" in prefer
        val ignore = "resolution=ignore-duplicates" in prefer
        val target = query.onConflict ?: table.key
        val added = mutableListOf<JsonObject>()
        val merged = mutableListOf<Pair<JsonObject, JsonObject>>()
        for (item in items) {
            // Keys that are not columns of the table are stored as they come. PostgREST rejects an
            // unknown column with PGRST204.
            val row = item.deepCopy()
            // An owner's row is always the caller's own: the owner column is filled in, and may not name another.
            if (table.owner != null && table.insert in setOf(Who.OWNER, Who.OWNER_OR_ADMIN) && call.user != null &&
                (row.text(table.owner) == null || !admin)
            ) {
                if (row.text(table.owner) != null && row.text(table.owner) != call.user.id) return rlsError(call, name)
                row.addProperty(table.owner, call.user.id)
            }
            if (!table.allows(table.insert, row, call.user, admin)) return rlsError(call, name)
            badDate(table, row)?.let { return it }
            // Two items of one batch with the same key merge here one after the other. Postgres
            // refuses an ON CONFLICT DO UPDATE that touches a row twice.
            val existing = (rows + added).firstOrNull { same(target, it, row) }
            if (existing != null) {
                if (ignore) continue
                if (!merge) return duplicate(name, target, row)
                if (!table.allows(table.change, existing, call.user, admin)) return rlsError(call, name)
                merged += existing to row
                continue
            }
            when {
                row.has("id") -> Unit
                table.id == NewId.SERIAL -> row.addProperty("id", project.nextId(name))
                table.id == NewId.UUID -> row.addProperty("id", UUID.randomUUID().toString())
                else -> Unit
            }
            if (!row.has("created_at")) row.addProperty("created_at", Project.now())
            table.defaults.forEach { (column, value) -> if (!row.has(column)) row.add(column, Gson().toJsonTree(value)) }
            conflict(name, table, rows + added, listOf(row))?.let { return it }
            added += row
        }
        val updated = merged.map { (existing, row) ->
            existing.deepCopy().also { copy -> row.entrySet().forEach { (k, v) -> copy.add(k, v) } }
        }
        conflict(name, table, (rows + added).without(merged.map { it.first }), updated)?.let { return it }
        merged.zip(updated).forEach { (pair, copy) -> copy.entrySet().forEach { (k, v) -> pair.first.add(k, v) } }
        rows += added
        return written(201, representation, query, added + merged.map { it.first })
    }

    /** The 409 of the first key or unique column set that one of [candidates] shares with a row of [others]. */
    private fun conflict(name: String, table: Table, others: List<JsonObject>, candidates: List<JsonObject>): MockResponse? {
        for (row in candidates) for (columns in listOf(table.key) + table.unique) {
            if (others.any { it !== row && same(columns, it, row) }) return duplicate(name, columns, row)
        }
        return null
    }

    /** The 400 of a date column whose value is no day, as "2024-02-31" is. */
    private fun badDate(table: Table, row: JsonObject): MockResponse? = table.dates.firstNotNullOfOrNull { column ->
        row.text(column)?.takeIf { runCatching { LocalDate.parse(it) }.isFailure }
    }?.let { value ->
        if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(value)) pgError(400, "22008", "date/time field value out of range: \"$value\"")
        else pgError(400, "22007", "invalid input syntax for type date: \"$value\"")
    }

    private fun written(status: Int, representation: Boolean, query: Query, rows: List<JsonObject>): MockResponse =
        if (representation) jsonReply(status, rows.map(query::select).toJsonArray())
        else MockResponse().setResponseCode(if (status == 201) 201 else 204)

    private fun rlsError(call: Call, name: String) = pgError(
        if (call.user == null) 401 else 403, "42501", "new row violates row-level security policy for table \"$name\"",
    )

    private fun duplicate(name: String, columns: List<String>, row: JsonObject) = pgError(
        409, "23505", "duplicate key value violates unique constraint \"${name}_${columns.joinToString("_")}_key\"",
        "Key (${columns.joinToString(", ")})=(${columns.joinToString(", ") { row.text(it).orEmpty() }}) already exists.",
    )
}

/** Two rows agree on all [columns], none of them null (SQL unique constraints let nulls repeat). */
private fun same(columns: List<String>, a: JsonObject, b: JsonObject): Boolean =
    columns.all { column -> a.text(column)?.let { it == b.text(column) } == true }

internal fun pgError(status: Int, code: String, message: String, details: String? = null): MockResponse =
    jsonReply(status, JsonObject().apply {
        addProperty("code", code)
        addProperty("details", details)
        add("hint", JsonNull.INSTANCE)
        addProperty("message", message)
    })

private fun List<JsonElement>.toJsonArray() = JsonArray().also { array -> forEach(array::add) }

/** Rows are told apart by identity: two rows with equal values are still two rows. */
private fun List<JsonObject>.without(rows: List<JsonObject>) = filter { row -> rows.none { it === row } }

/** The PostgREST parts of one request's query string; filters are read except for inserts, which take none. */
internal class Query(url: HttpUrl, filtered: Boolean) {
    /**
     * The columns parameter is only kept out of the filters here. PostgREST uses it to choose
     * which keys of the body are inserted.
     */
    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
    private val columns: List<Pair<String, String>>? = url.queryParameter("select")?.let(::parseSelect)
    private val filters: List<(JsonObject) -> Boolean> =
        if (!filtered) emptyList() else url.queryParameterNames.filter { it !in reserved }.flatMap { name -> url.queryParameterValues(name).map { filter(name, it.orEmpty()) } }
    private val order: Comparator<JsonObject>? = url.queryParameter("order")?.let(::parseOrder)
    private val limit = url.queryParameter("limit")?.let { requireNotNull(it.toIntOrNull()) { "invalid limit $it" } }
    private val offset = url.queryParameter("offset")?.let { requireNotNull(it.toIntOrNull()) { "invalid offset $it" } } ?: 0
    val onConflict: List<String>? = url.queryParameter("on_conflict")?.split(',')?.map { it.trim() }

    fun matches(row: JsonObject) = filters.all { it(row) }

    /**
     * No page is capped here. Supabase limits a response to a configured maximum of rows, 1000 by
     * default.
     */
    fun page(rows: List<JsonObject>): List<JsonObject> =
        (order?.let { rows.sortedWith(it) } ?: rows).drop(offset).let { if (limit != null) it.take(limit) else it }

    fun select(row: JsonObject): JsonObject {
        val wanted = columns ?: return row.deepCopy()
        return JsonObject().apply {
            wanted.forEach { (alias, column) ->
                if (column == "*") row.entrySet().forEach { (k, v) -> add(k, v.deepCopy()) }
                else add(alias, row.get(column)?.deepCopy() ?: JsonNull.INSTANCE)
            }
        }
    }

    /** "id,lake:lake_name,weight_kg::text" to (alias, column) pairs; embedded resources are not served. */
    private fun parseSelect(value: String): List<Pair<String, String>> = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { item ->
        require('(' !in item) { "embedded resources are not served by this stand-in: $item" }
        // The ::type cast is dropped, so weight_kg::text still gives a number. PostgREST casts the
        // value.
        val plain = item.substringBefore("::")
        if (':' in plain) plain.substringBefore(':') to plain.substringAfter(':') else plain to plain
    }

    private fun parseOrder(value: String): Comparator<JsonObject> = value.split(',').map { term ->
        val parts = term.trim().split('.')
        val descending = "desc" in parts.drop(1)
        // Postgres puts nulls last when ascending and first when descending, unless told otherwise.
        val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else descending
        Comparator<JsonObject> { a, b ->
            val x = a.get(parts[0])?.takeUnless { it.isJsonNull }
            val y = b.get(parts[0])?.takeUnless { it.isJsonNull }
            when {
                x == null && y == null -> 0
                x == null -> if (nullsFirst) -1 else 1
                y == null -> if (nullsFirst) 1 else -1
                else -> compareCell(x, y.asText()).let { if (descending) -it else it }
            }
        }
    }.reduce { first, next -> first.then(next) }

    /** column=[not.]op.operand; a comparison with a null cell is unknown, and "not" keeps it unknown (no match). */
    private fun filter(column: String, expression: String): (JsonObject) -> Boolean {
        val negated = expression.startsWith("not.")
        val rest = expression.removePrefix("not.")
        require('.' in rest) { "failed to parse filter ($column=$expression)" }
        val operator = rest.substringBefore('.')
        val operand = rest.substringAfter('.')
        // Only these operators exist here; like, ilike, cs, ov, fts and the rest give a 400.
        // PostgREST serves them.
        val test: (JsonElement?) -> Boolean? = when (operator) {
            "eq" -> { cell -> cell?.let { compareCell(it, operand) == 0 } }
            "neq" -> { cell -> cell?.let { compareCell(it, operand) != 0 } }
            "gt" -> { cell -> cell?.let { compareCell(it, operand) > 0 } }
            "gte" -> { cell -> cell?.let { compareCell(it, operand) >= 0 } }
            "lt" -> { cell -> cell?.let { compareCell(it, operand) < 0 } }
            "lte" -> { cell -> cell?.let { compareCell(it, operand) <= 0 } }
            "in" -> {
                require(operand.startsWith("(") && operand.endsWith(")")) { "failed to parse filter ($column=$expression)" }
                val items = operand.removeSurrounding("(", ")").split(',').map { it.trim().removeSurrounding("\"") }
                ({ cell -> cell?.let { items.any { item -> compareCell(it, item) == 0 } } })
            }
            "is" -> when (operand) {
                "null" -> { cell -> cell == null }
                "true", "false" -> { cell -> cell?.asText() == operand }
                else -> throw IllegalArgumentException("failed to parse filter ($column=$expression)")
            }
            else -> throw IllegalArgumentException("unknown operator \"$operator\" in filter ($column=$expression)")
        }
        return { row ->
            val result = test(row.get(column)?.takeUnless { it.isJsonNull })
            (if (negated) result?.not() else result) == true
        }
    }

    /** Numbers compare as numbers, everything else (text, ISO dates and times, booleans) as text. */
    private fun compareCell(cell: JsonElement, operand: String): Int {
        // Non-numbers compare as text here. Two timestamps written with different offsets can
        // order other than Postgres, which compares timestamptz by instant.
        val number = operand.toDoubleOrNull()
        return if (cell.isJsonPrimitive && cell.asJsonPrimitive.isNumber && number != null) cell.asDouble.compareTo(number)
        else cell.asText().compareTo(operand)
    }

    private fun JsonElement.asText(): String = if (isJsonPrimitive) asString else toString()
}
