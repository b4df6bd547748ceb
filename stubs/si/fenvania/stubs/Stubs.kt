// Stands for the network the app reaches. Starts, once per class loader, a local HTTPS proxy on 127.0.0.1 (a CONNECT
// tunnel) and a plain HTTP proxy, both routing by host to the stand-ins, with one certificate for every host the
// app names, issued by a local CA. It then points this JVM at them by settings alone (https.proxyHost/Port,
// http.proxyHost/Port, javax.net.ssl.trustStore), so the app keeps its own URLs. Shared by the tests and the
// start command:  Stubs.start()  then  Stubs.reset()  to go back to the seed data.
package si.fenvania.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Clock
import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import si.fenvania.stubs.home.HomeServer
import si.fenvania.stubs.supabase.SupabaseStub
import si.fenvania.stubs.web.ArsoWarnings
import si.fenvania.stubs.web.BigDataCloud
import si.fenvania.stubs.web.OpenMeteo
import si.fenvania.stubs.web.Overpass
import si.fenvania.stubs.web.Tiles
import si.fenvania.stubs.web.WebClock

object Stubs {
    /** The Supabase project hosts: SupabaseApi's default base and BuildConfig.SUPABASE_URL. */
    val supabaseHosts = listOf("supabase-project.example", "project.supabase.example")

    /** Every other host the app names: weather, geocoding, Overpass, ARSO, map tiles, links. */
    val webHosts = listOf(
        "api.open-meteo.com", "archive-api.open-meteo.com", "nominatim.openstreetmap.org", "api.bigdatacloud.net",
        "overpass-api.de", "meteo.arso.gov.si", "www.arso.gov.si", "www.ribiskekarte.si", "www.gov.si",
        "tiles.maps.eox.at", "tile.openstreetmap.org", "basemap.nationalmap.gov",
    )

    /** The stand-ins of the public web services (stubs/si/fenvania/stubs/web), one host a line. */
    private val webHandlers: Map<String, Handler> = mapOf(
        "api.open-meteo.com" to OpenMeteo,
        "api.bigdatacloud.net" to BigDataCloud,
        "overpass-api.de" to Overpass,
        "meteo.arso.gov.si" to ArsoWarnings,
        "tile.openstreetmap.org" to Tiles,
        "basemap.nationalmap.gov" to Tiles,
        "tiles.maps.eox.at" to Tiles,
    )

    /** The seed of the Supabase stand-in; -Dfenvania.stubs.seed=<file> names another. */
    val seed = File(System.getProperty("fenvania.stubs.seed") ?: "stubs/seed.json")

    lateinit var supabase: SupabaseStub
        private set
    private var tunnel: MockWebServer? = null

    @Synchronized
    fun start(): Stubs {
        if (tunnel != null) return this
        supabase = SupabaseStub(seed)
        val handlers = supabaseHosts.associateWith<String, Handler> { supabase } + webHandlers +
            ("home.fenvania.test" to HomeServer(supabase, "https://project.supabase.example"))
        val ca = localCa()
        val certificate = HeldCertificate.Builder()
            .commonName("FenvaNia stand-ins")
            .apply { (handlers.keys + webHosts + "localhost" + "127.0.0.1").distinct().forEach { addSubjectAlternativeName(it) } }
            .signedBy(ca)
            .build()
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build()
        val loopback = InetAddress.getByName("127.0.0.1")
        val https = proxy(Router(handlers, tunnel = true)) {
            useHttps(tls.sslSocketFactory(), tunnelProxy = true)
            protocols = listOf(Protocol.HTTP_1_1)
            start(loopback, 0)
        }
        val http = proxy(Router(handlers, tunnel = false)) { start(loopback, 0) }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", https.port.toString())
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", http.port.toString())
        tunnel = https
        return this
    }

    /**
     * Puts every stand-in back to its starting data (the seed), dropping sessions, rows and files made since, and
     * sets the web stand-ins' clock back to the system's.
     */
    @Synchronized
    fun reset() {
        supabase.project.load()
        WebClock.clock = Clock.systemUTC()
    }

    private fun proxy(router: Router, setUp: MockWebServer.() -> Unit): MockWebServer =
        MockWebServer().also { router.server = it; it.dispatcher = router; it.setUp() }

    /**
     * One CA per JVM: Robolectric loads this object again in each sandbox, so the CA is kept in a system property
     * and the trust store written once, before any TLS client of the app is built.
     */
    private fun localCa(): HeldCertificate {
        System.getProperty("fenvania.stubs.ca")?.let { return HeldCertificate.decode(it) }
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("FenvaNia stand-in CA").build()
        val password = "fenvania"
        val file = File("target/stubs/truststore-${ProcessHandle.current().pid()}.p12").absoluteFile
        file.parentFile.mkdirs()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("fenvania-stand-in-ca", ca.certificate)
        }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        file.deleteOnExit()
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("fenvania.stubs.ca", ca.certificatePem() + ca.privateKeyPkcs8Pem())
        return ca
    }
}
