/*
 * Tests the offline menu screen, the sync pipeline and the pure rules that decide which offline
 * modules are shown. Each test gets a fresh MockWebServer. responderSync installs a dispatcher
 * that answers by method and path, and caminos drains the recorded requests so the call sequence
 * can be compared. Records are created through OfflineCapture and pushed with
 * SyncCoordinator.syncOnce, SyncClient.sync or the screen's sync button. The DAO is then read to
 * see what remains pending.
 */
package co.valvomex.app

import android.view.View
import android.widget.TextView
import co.valvomex.app.data.MenuOffline
import co.valvomex.app.data.OfflineCapture
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.SessionStore
import co.valvomex.app.data.leerModulos
import co.valvomex.app.data.menuOffline
import co.valvomex.app.sync.SyncClient
import co.valvomex.app.sync.SyncCoordinator
import co.valvomex.app.sync.SyncException
import co.valvomex.app.sync.SyncSummary
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private lateinit var server: MockWebServer
    private val dao get() = OfflineDatabase.get(Apoyo.app).records()

    @Before fun antes() { Apoyo.reiniciar(); server = Apoyo.servidor() }
    @After fun despues() { server.shutdown() }

    /** Answers the sync with one status per record, in order; refreshes and uploads succeed. */
    private fun responderSync(vararg estados: String) {
        // Once a dispatcher is set, queued responses are no longer used. GET gets an empty 200,
        // the token path gets fresh tokens, storage gets "{}", and every other request is treated
        // as the sync POST. estados must hold at least as many entries as the records sent.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method == "GET" -> MockResponse()
                request.path!!.startsWith("/auth/v1/token") ->
                    MockResponse().setBody("""{"access_token":"nuevo","refresh_token":"r2","expires_in":3600}""")
                request.path!!.startsWith("/storage/") -> MockResponse().setBody("{}")
                else -> {
                    // The body is cloned so the recorded request can still be read later, as
                    // syncReconcilesEachRecordByClientId does.
                    val records = JSONObject(request.body.clone().readUtf8()).getJSONArray("records")
                    val results = JSONArray()
                    for (i in 0 until records.length()) results.put(JSONObject()
                        .put("client_id", records.getJSONObject(i).getString("client_id")).put("status", estados[i])
                        .put("error", "Falta el puesto"))
                    MockResponse().setBody(JSONObject().put("results", results).toString())
                }
            }
        }
    }

    private fun caminos() = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
        .map { it.method + " " + it.path!!.substringBefore("?").replace(Regex("/u-guard/.*"), "/u-guard/*") }.toList()

    @Test fun offlineMenuShowsModulesByRole() {
        fun abrir() = Robolectric.buildActivity(OfflineActivity::class.java).setup().get()
        fun visible(a: OfflineActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

        val sinSesion = abrir()
        // Without a session, the no-session text is shown and the sync button is hidden.
        assertTrue(visible(sinSesion, R.id.tvNoSession))
        assertTrue(!visible(sinSesion, R.id.btnSync))

        Apoyo.entrar()
        val guarda = abrir()
        assertEquals("Ana Ruiz · Bodega", guarda.findViewById<TextView>(R.id.tvSubheader).text)
        // The default guard session shows only the general modules block.
        assertEquals(listOf(true, false, false), listOf(R.id.llModules, R.id.llSupervisor, R.id.llManager).map { visible(guarda, it) })
        Apoyo.esperar { guarda.findViewById<TextView>(R.id.tvPending).text == guarda.getString(R.string.offline_no_pending) }

        Apoyo.entrar(Apoyo.bundle(rol = "guard", postType = "porteria"))
        // The porteria post type hides the general modules for a guard.
        assertTrue(!visible(abrir(), R.id.llModules))
        Apoyo.entrar(Apoyo.bundle(rol = "supervisor"))
        assertEquals(listOf(false, true, false), listOf(R.id.llModules, R.id.llSupervisor, R.id.llManager).map { visible(abrir(), it) })
        Apoyo.entrar(Apoyo.bundle(rol = "manager"))
        assertTrue(visible(abrir(), R.id.llManager))
    }

    @Test fun syncButtonUploadsPhotoRefreshesTokenAndReconciles() {
        // expiraEn = 0 makes the token already expired, so sync must refresh it. The supabase URL
        // sends auth and storage calls to this server as well.
        Apoyo.entrar(Apoyo.bundle(expiraEn = 0, supabase = server.url("/").toString()))
        val foto = File(Apoyo.app.filesDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking { OfflineCapture(Apoyo.app).saveNovedad("Puerta forzada", listOf(foto.path)) }
        responderSync("inserted")

        val activity = Robolectric.buildActivity(OfflineActivity::class.java).setup().get()
        val resultado = activity.findViewById<TextView>(R.id.tvResult)
        Apoyo.esperar { activity.findViewById<TextView>(R.id.tvPending).text == "Registros pendientes: 1" }
        activity.findViewById<View>(R.id.btnSync).performClick()
        // Sync runs in the background, so the test waits until the result text appears.
        Apoyo.esperar { resultado.text.isNotEmpty() }

        assertEquals("Sincronizado: 1 nuevos, 0 duplicados, 0 con error", resultado.text)
        // The order is the reachability GET, then the token refresh, then the photo upload under
        // the user's folder, and only then the sync POST.
        assertEquals(listOf("GET /", "POST /auth/v1/token", "POST /storage/v1/object/novedades/u-guard/*", "POST /api/offline-sync"), caminos())
        // The refreshed access token is saved in the session store.
        assertEquals("nuevo", SessionStore(Apoyo.app).accessToken())
        assertEquals(0, runBlocking { dao.pendingCount("u-guard") })
        Apoyo.esperar { activity.findViewById<TextView>(R.id.tvPending).text == activity.getString(R.string.offline_no_pending) }
    }

    @Test fun syncReconcilesEachRecordByClientId() = runBlocking {
        Apoyo.entrar()
        val captura = OfflineCapture(Apoyo.app)
        captura.saveMarcacion("QR-1")
        captura.saveNovedad("Ruido", emptyList())
        captura.saveInventario("ABC123", "", "Patio", "", false, "", emptyList())
        // Statuses are matched by position: the first record is inserted, the second a duplicate
        // and the third an error.
        responderSync("inserted", "duplicate", "error")

        // SyncSummary counts one record per status. Only the error record stays pending, with the
        // server's error text as its message.
        assertEquals(SyncSummary(1, 1, 1), SyncCoordinator.syncOnce(Apoyo.app))
        val quedan = dao.pendingForUser("u-guard").single()
        assertEquals("error" to "Falta el puesto", quedan.status to quedan.errorMessage)
        // The third record sent has the same type and client_id as the record still pending, which
        // shows results are reconciled by client_id.
        val enviado = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("records").getJSONObject(2)
        assertEquals(quedan.type, enviado.getString("type"))
        assertEquals(quedan.clientId, enviado.getString("client_id"))
    }

    @Test fun syncTellsTheUserWhatFailed() = runBlocking {
        Apoyo.entrar(Apoyo.bundle(supabase = server.url("/").toString()))
        OfflineCapture(Apoyo.app).saveNovedad("Ruido", emptyList())
        // Queues the given responses and expects sync to throw SyncException. fail() runs if sync
        // returns normally.
        suspend fun mensaje(vararg respuestas: MockResponse): String? {
            respuestas.forEach(server::enqueue)
            return try { SyncClient(Apoyo.app).sync(); fail(); null } catch (e: SyncException) { e.message }
        }
        assertEquals("Tu sesión expiró. Inicia sesión para sincronizar.", mensaje(MockResponse().setResponseCode(401)))
        // A JSON error body on a 500 is shown as is. A non-JSON body falls back to a generic
        // message that includes the status code.
        assertEquals("Base caída", mensaje(MockResponse().setResponseCode(500).setBody("""{"error":"Base caída"}""")))
        assertEquals("Error al sincronizar (502).", mensaje(MockResponse().setResponseCode(502).setBody("<html>")))
        // Expired token whose refresh the auth server refuses.
        SessionStore(Apoyo.app).updateTokens("viejo", "refresco-1", System.currentTimeMillis() / 1000)
        // The expiry equals the current time, so sync tries a refresh. Its 400 answer becomes the
        // session-expired message.
        assertEquals("Tu sesión expiró. Inicia sesión para sincronizar.", mensaje(MockResponse().setResponseCode(400)))
        // A photo that is no longer on disk stops the sync before anything is sent.
        SessionStore(Apoyo.app).updateTokens("vigente", "refresco-1", System.currentTimeMillis() / 1000 + 3600)
        OfflineCapture(Apoyo.app).saveNovedad("Con foto", listOf("/no/existe.jpg"))
        val enviados = server.requestCount
        // No responses are queued, yet the missing attachment stops the sync before any request is
        // made.
        assertEquals("No se encontró un archivo adjunto. Vuelve a capturarlo.", mensaje())
        assertEquals(enviados, server.requestCount)
        // Both novedades are still pending.
        assertEquals(2, dao.pendingCount("u-guard"))
    }

    @Test fun tokenIsRefreshedOnlyWithinTwoMinutesOfExpiry() = runBlocking {
        Apoyo.entrar(Apoyo.bundle(supabase = server.url("/").toString()))
        OfflineCapture(Apoyo.app).saveNovedad("Ruido", emptyList())
        // Answering "error" keeps the record pending, so the second sync sends it again.
        responderSync("error")
        val ahora = System.currentTimeMillis() / 1000
        SessionStore(Apoyo.app).updateTokens("vigente", "r1", ahora + 125)
        SyncClient(Apoyo.app).sync()
        // No reachability GET comes first here. caminos also empties the log, so the next check
        // sees only the new calls.
        assertEquals(listOf("POST /api/offline-sync"), caminos())
        SessionStore(Apoyo.app).updateTokens("vigente", "r1", ahora + 120)
        SyncClient(Apoyo.app).sync()
        // With 125 s left there is no refresh, and with 120 s left there is one, so the two-minute
        // bound is inclusive.
        assertEquals(listOf("POST /auth/v1/token", "POST /api/offline-sync"), caminos())
    }

    @Test fun menuFollowsPostTypeAndModules() {
        // A non-guard role, or a blank site id, turns every entry off.
        assertEquals(MenuOffline(false, false, false), menuOffline("supervisor", "s1", "ronda", null, 3, true))
        assertEquals(MenuOffline(false, false, false), menuOffline("guard", " ", "ronda", null, 3, true))
        // The ronda post type turns all three entries on, even with an unrelated module set.
        assertEquals(MenuOffline(true, true, true), menuOffline("guard", "s1", "ronda", setOf("x"), 0, false))
        assertEquals(MenuOffline(true, false, false), menuOffline("guard", "s1", "porteria", null, 3, true))
        // For porteria the result follows the module set and the count, as these three rows show.
        assertEquals(MenuOffline(true, false, true), menuOffline("guard", "s1", "porteria", setOf("marcacion", "inventario"), 0, true))
        assertEquals(MenuOffline(true, true, false), menuOffline("guard", "s1", "porteria", setOf("marcacion"), 2, true))
        // Only string entries are kept. A modulos value that is not an array gives null.
        assertEquals(setOf("marcacion"), leerModulos(JSONObject("""{"modulos":["marcacion",3]}""")))
        assertNull(leerModulos(JSONObject("""{"modulos":"marcacion"}""")))
    }
}
