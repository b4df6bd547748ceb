/*
 * Holds an editable plan draft as strings, with a random id and default times. It becomes a
 * snake_case key map only after validation against the given waters.
 */
package si.fenvania.app

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID

internal data class PlanDraft134(
    val id: String = UUID.randomUUID().toString(), val revision: Int = 0, val lakeId: Int? = null,
    val startDate: String = today122(), val startTime: String = "07:00",
    val endDate: String = today122(), val endTime: String = "11:00", val note: String = "",
) {
    fun payload(waters: List<Lake>): Map<String, Any?> {
        // lakeId must equal the id of one of the given waters.
        require(waters.any { it.id == lakeId }) { "Izberi obstoječo vodo." }
        // Malformed date or time strings throw a parse exception here instead of the require
        // message.
        val start = LocalDateTime.of(LocalDate.parse(startDate), LocalTime.parse(startTime))
        val end = LocalDateTime.of(LocalDate.parse(endDate), LocalTime.parse(endTime))
        // Empty valid offsets means the local time falls in a zone transition gap, so such times
        // are rejected.
        require(start.year in 2000..2100 && end.year in 2000..2100 && end.isAfter(start) &&
            fishingZone.rules.getValidOffsets(start).isNotEmpty() && fishingZone.rules.getValidOffsets(end).isNotEmpty()) { "Izberi veljaven začetek in konec ribolova." }
        require(note.length <= 5000) { "Zapiski so predolgi." }
        return mapOf(
            "id" to id, "revision" to revision,
            "lake_id" to lakeId, "starts_on" to startDate, "starts_at" to startTime,
            "ends_on" to endDate, "ends_at" to endTime, "note" to note
        )
    }
}
