/*
 * Walks one planned trip through the planner and journal-extras functions against the Stubs
 * backend, sharing Compose states between steps as the screens would. loadPlanner134 fills the
 * waters, prefs, plans and checklist, and journal134 saves a plan. journalPlanner134StartTrip
 * starts that plan and reorders the recent waters, and journalExtrasEndTrip ends the trip.
 * planState134 and tripHours then read the outcome from the reloaded details.
 */
package si.fenvania.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.fenvania.stubs.Stubs

// A planned trip started from the planner and ended from the journal extras, through the app's own steps, against
// the stand-in's rd_journal134.
@RunWith(RobolectricTestRunner::class)
class TripStandInTest {
    @Before
    fun startStandIns() {
        // Resets the backend so that plans and trip details start empty and each single() call
        // holds.
        Stubs.start().reset()
    }

    @Test
    fun plannedTripStartsAndEndsAtTheChosenTimes() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val api = SupabaseApi()
        val auth = "Bearer " + api.login(Credentials("user@fenvania.test", "Ribic-geslo-1")).access_token

        // The planner loads: version 134 with trip times makes it available.
        val controller = Planner134Controller()
        val times135 = mutableStateOf(false)
        val waters = mutableStateOf(emptyList<Lake>())
        val prefs = mutableStateOf<android.content.SharedPreferences?>(null)
        val recent = mutableStateOf(emptyList<Int>())
        val plans = mutableStateOf(emptyList<JsonObject>())
        val checklist = mutableStateOf(JsonObject())
        loadPlanner134(api, auth, context, controller, times135, waters, mutableStateOf(emptyList()), prefs, recent, plans, checklist)
        assertEquals(listOf(true, true, true), listOf(controller.available, controller.ready, times135.value))
        // Recent waters are seeded with 3 so the start's reordering shows: starting on water 1
        // gives [1, 3].
        recent.value = listOf(3)

        // The payload is built with the waters loaded above.
        api.journal134(auth, "save_plan", PlanDraft134(lakeId = 1, startDate = "2024-06-01", startTime = "06:00", endDate = "2024-06-01", endTime = "10:00").payload(waters.value))
        reloadPlanner134(api, auth, plans, checklist)
        val plan = plans.value.single()

        // Start at 06:00 Ljubljana time (04:00 UTC) on the planned water.
        controller.start(plan)
        // Receives the start function's change flag; it stays null if the callback is never
        // called.
        var changed: Boolean? = null
        journalPlanner134StartTrip(
            api, auth, "start-1", plan, controller, { changed = it }, times135, mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(46.36 to 14.09), mutableStateOf("2024-06-01"), mutableStateOf("06:00"), mutableStateOf<Int?>(1),
            mutableStateOf("day"), mutableStateOf(""), mutableStateOf(""), recent, prefs, plans, checklist,
        )
        assertEquals(listOf(false, true), listOf(controller.startVisible, changed))
        assertEquals(listOf(1, 3), recent.value)
        // The same order is persisted as a comma-separated string in the prefs that loadPlanner134
        // supplied.
        assertEquals("1,3", prefs.value!!.getString("recent", null))
        val details = mutableStateOf(emptyList<JsonObject>())
        val notes = mutableStateOf(JsonObject())
        reloadJournalExtras(api, auth, details, notes)
        val active = details.value.single()
        assertEquals("2024-06-01T04:00:00Z", str(active, "started_at"))
        // The plan and its trip details together give the plan's state.
        assertEquals("active", planState134(plans.value.single(), details.value))

        // End at 10:30 from the journal extras' confirmation.
        val confirmEnd = mutableStateOf(true)
        // Counts calls of the reload callback.
        var reloaded = 0
        journalExtrasEndTrip(controller, api, auth, active, null, { reloaded++ }, mutableStateOf("2024-06-01"), mutableStateOf("10:30"), details, notes, confirmEnd)
        assertFalse(confirmEnd.value)
        assertEquals(1, reloaded)
        // Local time is two hours ahead of UTC, so 10:30 is stored as 08:30Z.
        assertEquals("2024-06-01T08:30:00Z", str(details.value.single(), "ended_at"))
        assertEquals("completed", planState134(plans.value.single(), details.value))
        // From 04:00Z to 08:30Z is 4.5 hours, compared with no tolerance.
        assertEquals(4.5, tripHours(details.value), 0.0)
    }
}
