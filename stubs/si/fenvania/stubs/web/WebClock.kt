// Stands for the time of day on the public web services: what the weather and warning stand-ins take as "now".
// The system clock unless a test fixes it; Stubs.reset() puts the system clock back.
package si.fenvania.stubs.web

import java.time.Clock

object WebClock {
    @Volatile
    var clock: Clock = Clock.systemUTC()
}
