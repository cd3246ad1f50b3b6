package co.valvomex.app

import co.valvomex.app.config.ConfigApk
import co.valvomex.app.config.ConfigRemota
import co.valvomex.app.config.esConfiguracion
import co.valvomex.app.config.leerConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private lateinit var server: MockWebServer
    private val remota = """{"config_version":"v9","carga":{"chequeo_s":30},"recoleccion":{"roles":["guard"]}}"""

    // No configuration is read before the first refresh: the in-memory copy starts empty.
    @Before fun antes() { Apoyo.reiniciar(); server = Apoyo.servidor() }
    @After fun despues() { server.shutdown() }

    @Test fun remoteConfigRefreshReplacesTheCurrentOne() = runBlocking {
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        server.enqueue(MockResponse().setBody(remota))
        assertTrue(ConfigRemota.refrescar(Apoyo.app, "u-supervisor"))
        assertEquals("Bearer acceso-1", server.takeRequest().getHeader("Authorization"))
        val actual = ConfigRemota.actual(Apoyo.app)
        assertEquals("v9" to 30, actual.configVersion to actual.carga.chequeoS)
        // It survives the process: a new process reads the stored body.
        Apoyo.reiniciar()
        assertEquals("v9", ConfigRemota.actual(Apoyo.app).configVersion)
    }

    @Test fun refreshIsSpacedAndForcedByAProfileChange() = runBlocking {
        assertFalse(ConfigRemota.refrescar(Apoyo.app, null))
        assertFalse(ConfigRemota.refrescar(Apoyo.app, "u-supervisor")) // no token: no request
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        server.enqueue(MockResponse().setResponseCode(500))
        assertFalse(ConfigRemota.refrescar(Apoyo.app, "u-supervisor"))
        // A failed attempt for this profile counts: within 15 minutes nothing is asked again.
        assertFalse(ConfigRemota.refrescar(Apoyo.app, "u-supervisor"))
        assertEquals(1, server.requestCount)
        server.enqueue(MockResponse().setBody("""{"sin":"version"}"""))
        assertFalse(ConfigRemota.refrescar(Apoyo.app, "u-otro"))
        server.enqueue(MockResponse().setBody(remota))
        assertTrue(ConfigRemota.refrescar(Apoyo.app, "u-otro", forzar = true))
        assertFalse(ConfigRemota.refrescar(Apoyo.app, "u-otro")) // fresh cache
        assertEquals(3, server.requestCount)
        assertEquals(ConfigApk.VERSION_DE_FABRICA, ConfigApk.FABRICA.configVersion)
    }

    @Test fun leerConfigKeepsOnlyValidTypesAndRanges() {
        val f = ConfigApk.FABRICA
        val c = leerConfig(JSONObject("""{"config_version":"  v12  ",
            "interruptores":{"cierres":false,"estado":"false","eventos":1},
            "recoleccion":{"roles":["guard",3],"latido_min":61},
            "carga":{"watchdog_s":20.0,"reintentos_auto":4,"espera_reintento_s":20.5,"chequeo_s":"30"},
            "ubicacion":{"intervalo_s":300,"drenaje_s":9999999999}}"""))
        assertEquals("v12", c.configVersion)
        assertEquals(f.interruptores.copy(cierres = false), c.interruptores)
        assertEquals(ConfigApk.Recoleccion(setOf("guard"), f.recoleccion.latidoMin), c.recoleccion)
        assertEquals(f.carga.copy(watchdogS = 20), c.carga)
        assertEquals(f.ubicacion.copy(intervaloS = 300), c.ubicacion)
        assertEquals(f, leerConfig(null))
        assertEquals("desconocida", leerConfig(JSONObject("""{"config_version":5,"carga":[]}""")).configVersion)
        assertTrue(esConfiguracion(JSONObject("""{"config_version":"x"}""")))
        assertFalse(esConfiguracion(JSONObject("""{"config_version":" "}""")))
        assertFalse(esConfiguracion(null))
    }
}
