package si.fenvania.app

import java.time.ZoneId

// Dates and times of catches, trips and plans are read and written in Slovenia's zone.
val fishingZone: ZoneId = ZoneId.of("Europe/Ljubljana")
