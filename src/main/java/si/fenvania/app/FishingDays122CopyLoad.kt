package si.fenvania.app

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/**
 * Opens a copy of the session: loads its trip details, attaches them to a copy of the
 * session as "_trip_details" and opens a new form for today.
 */
internal suspend fun fishingDays122CopyLoad(
  session: JsonObject,
  service: SupabaseApi,
  auth: String,
  copyTemplate: MutableState<JsonObject?>,
  edit: MutableState<JsonObject?>,
  selectedDate: MutableState<String>,
  editing: MutableState<Boolean>,
) {
  val detail =
    runCatching {
        service.featureRows(
            auth,
            "rd_trip_details",
            mapOf("session_id" to "eq.${session.str("id")}"),
          )
          .firstOrNull()
      }
      .getOrNull()
  // deepCopy leaves the listed session unchanged when details are added.
  copyTemplate.value = session.deepCopy().apply { if (detail != null) add("_trip_details", detail) }
  edit.value = null
  selectedDate.value = today122()
  editing.value = true
}
