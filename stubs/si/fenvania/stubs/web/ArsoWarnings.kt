// Stands for ARSO's regional weather warnings in CAP 1.2 XML (https://meteo.arso.gov.si/uploads/probase/www/
// warning/text/sl/warning_SLOVENIA_<region>_latest_CAP.xml) for the five regions below. The alert holds one <info>
// (language sl) for the region on WebClock's day in Ljubljana, or none on a quiet day: event, severity, onset and
// expires (06:00 to midnight), headline, description, instruction, the awareness level, and the <area> with the
// region's box as a <polygon>.
package si.fenvania.stubs.web

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import si.fenvania.stubs.Exchange
import si.fenvania.stubs.Handler

object ArsoWarnings : Handler {
    class Region(val code: String, val area: String, val forWhom: String, val south: Double, val west: Double, val north: Double, val east: Double)

    /** Slovenia's box cut at 46.1 N, the north in two at 14.6 E, the south in three at 14.0 and 15.0 E. */
    val regions = listOf(
        Region("NORTH-WEST", "Severozahodna Slovenija", "severozahodno Slovenijo", 46.1, 13.35, 46.9, 14.6),
        Region("NORTH-EAST", "Severovzhodna Slovenija", "severovzhodno Slovenijo", 46.1, 14.6, 46.9, 16.65),
        Region("SOUTH-WEST", "Jugozahodna Slovenija", "jugozahodno Slovenijo", 45.4, 13.35, 46.1, 14.0),
        Region("MIDDLE", "Osrednja Slovenija", "osrednjo Slovenijo", 45.4, 14.0, 46.1, 15.0),
        Region("SOUTH-EAST", "Jugovzhodna Slovenija", "jugovzhodno Slovenijo", 45.4, 15.0, 46.1, 16.65),
    )

    private class Kind(val event: String, val what: String, val level: String, val colour: String, val severity: String, val description: String, val instruction: String)

    private val kinds = listOf(
        Kind("Veter", "veter", "2; yellow; Moderate", "Rumeno", "Moderate", "Sunki vetra bodo dosegali od 60 do 80 km/h.", "Zavarujte predmete na prostem in bodite previdni ob vodi."),
        Kind("Dež", "dež", "3; orange; Severe", "Oranžno", "Severe", "V 12 urah bo padlo od 60 do 90 mm padavin, vodostaji bodo naraščali.", "Izogibajte se bregovom hudournikov in rek."),
        Kind("Nevihte", "nevihte", "3; orange; Severe", "Oranžno", "Severe", "Nastajale bodo nevihte z nalivi, močnimi sunki vetra in točo.", "Ob grmenju zapustite vodo in odprte površine."),
    )

    private val zone = ZoneId.of("Europe/Ljubljana")
    private val path = Regex("/uploads/probase/www/warning/text/sl/warning_SLOVENIA_(.+)_latest_CAP\\.xml")

    override fun handle(exchange: Exchange): MockResponse {
        val code = path.matchEntire(exchange.url.encodedPath)?.groupValues?.get(1)
        val region = regions.indexOfFirst { it.code == code }
        if (region < 0) return MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("<html><body>Not Found</body></html>")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/xml")
            .setBody(cap(regions[region], region, LocalDate.now(WebClock.clock.withZone(zone))))
    }

    /** The region's alert on [day]: no warning on one day in four, else wind, rain or thunderstorms in turn. */
    private fun cap(region: Region, index: Int, day: LocalDate): String {
        val time = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val kind = ((day.toEpochDay() + index) % 4).toInt().let { if (it == 0) null else kinds[it - 1] }
        val info = kind?.let {
            val polygon = listOf(region.south to region.west, region.north to region.west, region.north to region.east, region.south to region.east, region.south to region.west)
                .joinToString(" ") { (lat, lon) -> "$lat,$lon" }
            """
  <info>
    <language>sl</language>
    <category>Met</category>
    <event>${it.event}</event>
    <urgency>Future</urgency>
    <severity>${it.severity}</severity>
    <certainty>Likely</certainty>
    <onset>${day.atTime(6, 0).atZone(zone).format(time)}</onset>
    <expires>${day.plusDays(1).atStartOfDay(zone).format(time)}</expires>
    <senderName>ARSO</senderName>
    <headline>${it.colour} opozorilo za ${it.what} za ${region.forWhom}</headline>
    <description>${it.description}</description>
    <instruction>${it.instruction}</instruction>
    <parameter><valueName>awareness_level</valueName><value>${it.level}</value></parameter>
    <area>
      <areaDesc>${region.area}</areaDesc>
      <polygon>$polygon</polygon>
    </area>
  </info>"""
        }.orEmpty()
        return """<?xml version="1.0" encoding="UTF-8"?>
<alert xmlns="urn:oasis:names:tc:emergency:cap:1.2">
  <identifier>SI-ARSO-${region.code}-$day</identifier>
  <sender>meteo@arso.gov.si</sender>
  <sent>${day.atStartOfDay(zone).format(time)}</sent>
  <status>Actual</status>
  <msgType>Alert</msgType>
  <scope>Public</scope>$info
</alert>
"""
    }
}
