/*
 * Drives the location-tracking service and the position uploader under Robolectric, with a mock
 * HTTP server standing in for the backend. The service test feeds hand-built fixes straight into
 * `considerar` and reads what lands in the offline queue. It then fires system broadcasts and
 * waits for the matching telemetry event types. The uploader tests seed the queue directly and
 * script server responses in order: a connectivity probe first, then the batch post. Each test
 * starts from `Apoyo.reiniciar()` and gets a fresh server from `Apoyo.servidor()`.
 */
package co.valvomex.app

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.UbicacionPendiente
import co.valvomex.app.location.DrenajeResumen
import co.valvomex.app.location.UbicacionService
import co.valvomex.app.location.UbicacionUploader
import co.valvomex.app.telemetria.TelemetriaDatabase
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RastreoTest {
    private lateinit var server: MockWebServer
    /**
     * A getter, not a stored value, so each access asks `OfflineDatabase.get` again after
     * `reiniciar` instead of holding an earlier instance.
     */
    private val posiciones get() = OfflineDatabase.get(Apoyo.app).ubicaciones()
    /**
     * Returns the type of up to 100 queued telemetry events for one user, so assertions can check
     * which kinds were recorded.
     */
    private fun tipos(usuario: String) = runBlocking { TelemetriaDatabase.get(Apoyo.app).eventos().siguienteTanda(usuario, 100) }.map { it.tipo }

    @Before fun antes() { Apoyo.reiniciar(); server = Apoyo.servidor() }
    @After fun despues() { server.shutdown() }

    /**
     * Only latitude and time vary between fixes, so distances run along a meridian. An offset of
     * 0.00001° is about 1 m and 0.1° about 11 km; `segundos` shifts the timestamp from a fixed
     * base.
     */
    private fun fix(lat: Double, segundos: Long) = Location("fused").apply {
        latitude = lat; longitude = -74.0; time = 1_700_000_000_000 + segundos * 1000; accuracy = 8f
    }

    @Test fun trackingServiceQueuesFixesAndPhoneEvents() {
        // Every request answers 503, so nothing is uploaded and the queued fixes stay in place for
        // inspection.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(503)
        }
        shadowOf(Apoyo.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        val control = Robolectric.buildService(UbicacionService::class.java).create().startCommand(0, 1)
        val service = control.get()

        // The service must be in the foreground with a titled notification whose tap intent
        // targets `MainActivity`.
        val aviso = shadowOf(service).lastForegroundNotification
        assertEquals("Turno en curso", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(aviso.contentIntent).savedIntent.component?.className)

        runBlocking {
            service.considerar(fix(4.60, 0))
            service.considerar(fix(4.60001, 30))  // 1 m and 30 s later: dropped
            service.considerar(fix(4.60002, 130)) // past the forced interval: queued
            service.considerar(fix(4.70, 140))    // 11 km away: queued
        }
        val cola = runBlocking { posiciones.siguienteTanda("u-supervisor", 10) }
        // Subtracting the base and dividing by 1000 turns stored timestamps back into the second
        // offsets given to `fix`: the first fix, the forced one at 130 and the distant one at 140
        // are kept.
        assertEquals(listOf(0L, 130L, 140L), cola.map { (it.capturedAtMillis - 1_700_000_000_000) / 1000 })
        // The fix's `accuracy` of 8 is stored as `precisionM`.
        assertEquals(8.0, cola[0].precisionM!!, 0.0)

        Apoyo.app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        shadowOf(Apoyo.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        Apoyo.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // The broadcasts are handled asynchronously, so `esperar` polls until all four event types
        // are queued for the user.
        Apoyo.esperar { tipos("u-supervisor").containsAll(listOf("servicio_arranque", "estado", "hora_cambiada", "ubicacion_sistema")) }

        control.destroy()
        // Clearing the session preferences before a fresh start shows that the service stops
        // itself when it finds no session.
        Apoyo.app.getSharedPreferences("zenit_sesion", Context.MODE_PRIVATE).edit().clear().commit()
        val sinSesion = Robolectric.buildService(UbicacionService::class.java).create().startCommand(0, 2).get()
        assertTrue(shadowOf(sinSesion).isStoppedBySelf)
    }

    /**
     * Rows default to the current time; `ms` lets a test queue a row that is already old.
     */
    private fun encolar(id: String, usuario: String = "u-guard", ms: Long = System.currentTimeMillis()) = runBlocking {
        posiciones.encolar(UbicacionPendiente(id, usuario, "2026-01-01T00:00:00Z", 4.6, -74.0, capturedAtMillis = ms))
    }

    @Test fun uploaderSendsTheBatchAndCountsRejections() {
        Apoyo.entrar()
        encolar("p1"); encolar("p2"); encolar("p3")
        encolar("ajena", usuario = "otro")
        // Eight days old, at 86,400,000 ms per day.
        encolar("vieja", ms = System.currentTimeMillis() - 8L * 86_400_000)
        server.enqueue(MockResponse()) // connectivity probe
        // With p1 `ok`, p2 `error` and a result lacking an id, the summary counts one upload, one
        // rejection and p3 still pending, since p3 got no answer. The id-less result counts for
        // nothing.
        server.enqueue(MockResponse().setBody("""{"results":[{"id":"p1","status":"ok"},{"id":"p2","status":"error"},{"status":"error"}]}"""))

        assertEquals(DrenajeResumen(subidas = 1, rechazadas = 1, pendientes = 1), runBlocking { UbicacionUploader(Apoyo.app).drenar() })
        server.takeRequest()
        val envio = server.takeRequest()
        assertEquals("/api/ubicaciones", envio.path)
        assertEquals("Bearer acceso-1", envio.getHeader("Authorization"))
        val cuerpo = JSONObject(envio.body.readUtf8())
        assertEquals("nativo", cuerpo.getString("origen"))
        // Only p1–p3 are sent: the other user's row and the eight-day-old row are not in the body.
        assertEquals(3, cuerpo.getJSONArray("ubicaciones").length())
        // p1 and p2 both leave the queue, and the other two rows are not returned afterwards
        // either.
        assertEquals(listOf("p3"), runBlocking { posiciones.siguienteTanda("u-guard", 10) }.map { it.id })
        assertEquals(0, runBlocking { posiciones.pendientes("otro") })
    }

    @Test fun uploaderKeepsTheQueueWhenItCannotDeliver() {
        // `drenar` returns null in three cases: no session, a 500 on the post, and a failed probe.
        // In none of them does the queue shrink.
        assertNull(runBlocking { UbicacionUploader(Apoyo.app).drenar() }) // no session
        Apoyo.entrar()
        encolar("p1")
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(500))
        assertNull(runBlocking { UbicacionUploader(Apoyo.app).drenar() })
        server.enqueue(MockResponse().setResponseCode(503)) // own server down: no signal, nothing posted
        assertNull(runBlocking { UbicacionUploader(Apoyo.app).drenar() })
        // Three requests in all: probe and post on the second drain, then only the probe on the
        // third.
        assertEquals(3, server.requestCount)
        assertEquals(1, runBlocking { posiciones.pendientes("u-guard") })
    }
}
