/*
 * Covers the telemetry pipeline from role and switch checks to the queue and the batched event
 * uploader. It also covers process-exit capture and the helper functions that size batches and
 * traces and build a state signature. Events go in through `Telemetria.encolar` or straight
 * through the DAO, are read back with `siguienteTanda`, and a mock server scripts the upload
 * answers. Process exits come from Robolectric's `ActivityManager` shadow, tagged with a user
 * through the process state summary. The last test checks that the installation id survives a
 * reset and that a malformed one is replaced.
 */
package co.valvomex.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import co.valvomex.app.config.ConfigApk
import co.valvomex.app.data.CachedProfile
import co.valvomex.app.telemetria.CapturaDeCrash
import co.valvomex.app.telemetria.CierresDelProceso
import co.valvomex.app.telemetria.EventoPendiente
import co.valvomex.app.telemetria.EventosUploader
import co.valvomex.app.telemetria.Telemetria
import co.valvomex.app.telemetria.TelemetriaDatabase
import co.valvomex.app.telemetria.bytesJsonEscapado
import co.valvomex.app.telemetria.cortarTraza
import co.valvomex.app.telemetria.firmaDelEstado
import co.valvomex.app.telemetria.partirEnLotes
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TelemetriaTest {
    private lateinit var server: MockWebServer
    private val eventos get() = TelemetriaDatabase.get(Apoyo.app).eventos()
    private val supervisor = CachedProfile("u-supervisor", "supervisor", null, null, null, null)
    /**
     * The limit of 5000 is large enough to read the whole capped queue in one call.
     */
    private fun cola(usuario: String = "u-supervisor") = runBlocking { eventos.siguienteTanda(usuario, 5000) }

    @Before fun antes() { Apoyo.reiniciar(); server = Apoyo.servidor() }
    @After fun despues() { server.shutdown() }

    /**
     * Fixed envelope values, with the id echoed in `datosJson`; `at` lets a test age the event.
     */
    private fun evento(id: String, tipo: String = "estado", usuario: String = "u-supervisor", at: Long = System.currentTimeMillis()) =
        EventoPendiente(id, tipo, "2026-01-01T00:00:00Z", 0, null, null, usuario, 1, "fabrica", """{"n":"$id"}""", at)

    @Test fun queueStoresTheEnvelopeForCollectedRolesOnly() = runBlocking {
        assertTrue(Telemetria.encolar(Apoyo.app, supervisor, Telemetria.ESTADO, JSONObject().put("a", 1)))
        val e = cola().single()
        assertEquals(listOf("estado", "u-supervisor", 1L, "fabrica", """{"a":1}"""),
            listOf(e.tipo, e.usuarioId, e.versionCode, e.configVersion, e.datosJson))
        // A guard profile is not collected, so `encolar` returns false and stores nothing.
        assertFalse(Telemetria.encolar(Apoyo.app, supervisor.copy(id = "u-g", role = "guard"), Telemetria.ESTADO, JSONObject()))
        assertTrue(cola("u-g").isEmpty())
    }

    @Test fun recolectaHonoursEachSwitchAndRole() {
        val c = ConfigApk.FABRICA
        val apagado = { i: ConfigApk.Interruptores -> c.copy(interruptores = i) }
        assertTrue(Telemetria.recolecta(c, "supervisor", Telemetria.LATIDO))
        // A null role never collects.
        assertFalse(Telemetria.recolecta(c, null, Telemetria.LATIDO))
        assertFalse(Telemetria.recolecta(apagado(c.interruptores.copy(eventos = false)), "supervisor", Telemetria.LATIDO))
        assertFalse(Telemetria.recolecta(apagado(c.interruptores.copy(cierres = false)), "supervisor", Telemetria.CIERRE_PROCESO))
        assertFalse(Telemetria.recolecta(apagado(c.interruptores.copy(cargaWeb = false)), "supervisor", Telemetria.CARGA_WEB))
        assertFalse(Telemetria.recolecta(apagado(c.interruptores.copy(estado = false)), "supervisor", Telemetria.ESTADO))
        // Turning off the `estado` switch stops `ESTADO` but not `HORA_CAMBIADA`, so that type is
        // governed separately.
        assertTrue(Telemetria.recolecta(apagado(c.interruptores.copy(estado = false)), "supervisor", Telemetria.HORA_CAMBIADA))
    }

    @Test fun queueCapDropsHeartbeatsFirstThenTheOldest() = runBlocking {
        eventos.encolar(evento("f-latido", Telemetria.LATIDO))
        for (i in 1 until Telemetria.TOPE) eventos.encolar(evento("!e%04d".format(i))) // "!" sorts before any UUID
        // The queue already holds `TOPE` events, so this insert must evict one: the heartbeat goes
        // first.
        Telemetria.encolar(Apoyo.app, supervisor, Telemetria.ESTADO, JSONObject())
        assertEquals(Telemetria.TOPE, eventos.total())
        assertTrue(cola().none { it.tipo == Telemetria.LATIDO })
        // With no heartbeat left, the next overflow evicts the earliest ordinary event, `!e0001`.
        Telemetria.encolar(Apoyo.app, supervisor, Telemetria.ESTADO, JSONObject())
        assertEquals(Telemetria.TOPE, eventos.total())
        assertFalse(cola().any { it.id == "!e0001" })
    }

    @Test fun uploaderSplitsOnTooLargeAndDeletesWhatWasAnswered() = runBlocking {
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        listOf("a", "b", "c").forEach { eventos.encolar(evento(it)) }
        eventos.encolar(evento("ajeno", usuario = "otro"))
        eventos.encolar(evento("viejo", at = System.currentTimeMillis() - 8L * 86_400_000))
        var primera = true
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val lote = JSONObject(request.body.clone().readUtf8()).getJSONArray("eventos")
                // The first post is refused with 413. The uploader then resends the three events
                // as batches of one and two, each answered with every id it carried.
                if (primera) { primera = false; return MockResponse().setResponseCode(413) }
                val ids = JSONArray((0 until lote.length()).map { JSONObject().put("id", lote.getJSONObject(it).getString("id")) })
                return MockResponse().setBody(JSONObject().put("results", ids).toString())
            }
        }
        EventosUploader(Apoyo.app).drenar(despertar = true)
        assertEquals(listOf(3, 1, 2), (1..3).map { JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("eventos").length() })
        assertEquals(3, server.requestCount)
        // The total reaches zero even though the other user's event and the eight-day-old one were
        // never sent, so the drain removes them as well.
        assertEquals(0, eventos.total())
    }

    @Test fun uploaderKeepsEventsWhenTheServerSaysKeep() = runBlocking {
        EventosUploader(Apoyo.app).drenar() // no session: nothing happens
        // An expiry of 0 forces a token refresh against the mock server; the queued 400 refuses
        // it, so no event post follows.
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor", expiraEn = 0, supabase = server.url("/").toString())) // refresh refused
        eventos.encolar(evento("a"))
        server.enqueue(MockResponse().setResponseCode(400))
        EventosUploader(Apoyo.app).drenar(despertar = true)
        assertEquals("/auth/v1/token?grant_type=refresh_token", server.takeRequest().path)
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        server.enqueue(MockResponse().setResponseCode(500))
        EventosUploader(Apoyo.app).drenar(despertar = true)
        // Two requests: the refused refresh and one event post answered 500, after which the event
        // is kept.
        assertEquals(2, server.requestCount)
        assertEquals(1, eventos.total())
    }

    @Test fun processExitsOfTheMarkedProfileAreQueuedWithTheCrashTrace() = runBlocking {
        val app = Apoyo.app
        // Resets the private `instalada` flag by reflection so `instalar` runs again in this test
        // JVM.
        CapturaDeCrash::class.java.getDeclaredField("instalada").apply { isAccessible = true }.set(null, false)
        CapturaDeCrash.instalar(app)
        // Calls the installed handler directly to record a crash trace without killing the runner.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        val ahora = System.currentTimeMillis()
        for ((quien, motivo) in listOf("u-supervisor" to ApplicationExitInfo.REASON_CRASH, "otro" to ApplicationExitInfo.REASON_ANR)) {
            // The summary bytes carry the user id, so only the supervisor's crash is queued and
            // the other user's ANR is not.
            am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setReason(motivo).setTimestamp(ahora).setProcessStateSummary(quien.toByteArray()).build())
        }
        CierresDelProceso.leerNuevos(app, supervisor)
        val datos = JSONObject(cola().single { it.tipo == Telemetria.CIERRE_PROCESO }.datosJson)
        assertEquals("CRASH", datos.getString("motivo"))
        assertTrue(datos.getString("traza").contains("IllegalStateException: boom"))
        CierresDelProceso.leerNuevos(app, supervisor) // already read: nothing new
        assertEquals(1, cola().size)
    }

    @Test fun batchesAndTracesAreMeasuredAsEscapedJson() {
        // Five-byte items under a 12-byte cap each go alone. `maxEventos` caps the count at two
        // per batch. A 50-byte item over a 10-byte cap still gets its own batch rather than being
        // dropped, and an empty list gives no batches.
        assertEquals(listOf(0..0, 1..1, 2..2), partirEnLotes(listOf(5, 5, 5), 2, maxBytes = 12))
        assertEquals(listOf(0..1, 2..2), partirEnLotes(listOf(1, 1, 1), 2, maxEventos = 2))
        assertEquals(listOf(0..0, 1..1), partirEnLotes(listOf(50, 1), 2, maxBytes = 10))
        assertTrue(partirEnLotes(emptyList(), 2).isEmpty())
        assertEquals(2 + 2 + 6 + 2 + 3 + 4 + 6, bytesJsonEscapado("\"\n\u0001éあ\uD83D\uDE00\uD83D"))
        assertEquals("a", cortarTraza("ab", 1))
        // The limit is in UTF-8 bytes and a surrogate pair is never split: "a" plus the 4-byte
        // emoji needs 5, so a limit of 4 keeps only "a".
        assertEquals("a", cortarTraza("a\uD83D\uDE00", 4))
        assertEquals("a\uD83D\uDE00", cortarTraza("a\uD83D\uDE00", 5))
    }

    @Test fun phoneStateSignatureIgnoresBatteryLevelAndNetwork() {
        val a = JSONObject("""{"permisos":{"b":true,"a":null},"bateria":{"nivel":80,"cargando":true,"exenta":false},"red":{"tipo":"wifi"}}""")
        val b = JSONObject("""{"bateria":{"exenta":false,"nivel":20,"cargando":false},"permisos":{"a":null,"b":true},"red":{"tipo":"datos"}}""")
        assertEquals(firmaDelEstado(a), firmaDelEstado(b))
        // The signature drops battery level, charging and network, keeps `exenta` and the
        // permissions, and orders keys alphabetically. The change in the permission map alters it,
        // and the input object keeps `red`.
        assertEquals("""{"bateria":{"exenta":false},"permisos":{"a":null,"b":true}}""", firmaDelEstado(a))
        assertNotEquals(firmaDelEstado(a), firmaDelEstado(JSONObject(a.toString()).put("permisos", JSONObject().put("b", false))))
        assertTrue(a.has("red"))
    }

    @Test fun installationIdIsKeptAndAMalformedOneReplaced() {
        val id = Instalacion.id(Apoyo.app)
        Apoyo.reiniciar()
        assertEquals(id, Instalacion.id(Apoyo.app))
        // Overwriting the stored id with a non-UUID value makes the next read produce a fresh
        // 36-character id.
        Apoyo.app.getSharedPreferences(Instalacion.PREFS, Context.MODE_PRIVATE).edit().putString("id", "no-uuid").commit()
        Apoyo.reiniciar()
        val nuevo = Instalacion.id(Apoyo.app)
        assertNotEquals("no-uuid", nuevo)
        assertEquals(36, nuevo.length)
    }
}
