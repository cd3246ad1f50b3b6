/*
 * Tests the main WebView screen's start-up and its load watchdog, the pure decision functions
 * behind that watchdog, the reachability probe, and the version-header interceptor. Each test
 * resets state with Apoyo.reiniciar and gets a fresh MockWebServer from Apoyo.servidor, which
 * despues shuts down. Watchdog timers are fired by advancing ShadowSystemClock and idling the main
 * looper. The page's answer to the paint probe is injected by invoking the captured
 * evaluateJavascript callback by hand.
 */
package co.valvomex.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import co.valvomex.app.config.ConfigApk
import co.valvomex.app.location.UbicacionService
import co.valvomex.app.net.ConnectivityMonitor
import co.valvomex.app.net.HeaderVersionZenit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private lateinit var server: MockWebServer

    @Before fun antes() { Apoyo.reiniciar(); server = Apoyo.servidor() }
    @After fun despues() { server.shutdown() }

    @Test fun startLoadsThePageAndTheWatchdogBannerLeadsOffline() {
        assertTrue(Apoyo.app is ZenitApplication)
        // Fine location is granted up front, so the screen can start UbicacionService straight
        // away.
        shadowOf(Apoyo.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Apoyo.entrar()
        // Clears earlier service starts, so nextStartedService below only sees what MainActivity
        // starts.
        shadowOf(Apoyo.app).clearStartedServices()
        server.enqueue(MockResponse().setResponseCode(200))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val web = activity.findViewById<WebView>(R.id.webView)
        // The WebView loads the mock server's root, which shows the base URL in use points at this
        // server.
        assertEquals(server.url("/").toString(), shadowOf(web).lastLoadedUrl)
        // The user agent gains the " ZenitApp/1.0.0" suffix and loses the "; wv" marker.
        assertTrue(web.settings.userAgentString.endsWith(" ZenitApp/1.0.0"))
        assertFalse(web.settings.userAgentString.contains("; wv"))
        // SessionBridge is exposed to the page under the name ZenitSesion.
        assertTrue(shadowOf(web).getJavascriptInterface("ZenitSesion") is SessionBridge)
        assertEquals(UbicacionService::class.java.name, shadowOf(Apoyo.app).nextStartedService.component?.className)

        // The page stays blank past the watchdog: the probe's answer leads to the warning.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        // Idling runs the watchdog task that became due after the clock moved forward.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The watchdog asks the page whether it has painted by evaluating SCRIPT_PINTADO.
        assertTrue(shadowOf(web).lastEvaluatedJavascript == SCRIPT_PINTADO)
        // "0" is neither "null" nor a painted answer. With the server reachable and the watchdog
        // time passed, it leads to the work-offline banner.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        Apoyo.esperar { activity.findViewById<View>(R.id.connBanner).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.banner_work_offline), activity.findViewById<TextView>(R.id.bannerStatus).text)

        // The banner's action opens OfflineActivity.
        activity.findViewById<View>(R.id.bannerAction).performClick()
        assertEquals(OfflineActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun deniedLocationIsAskedOnceAndBackStaysWithThePage() {
        Apoyo.entrar()
        shadowOf(Apoyo.app).clearStartedServices()
        server.enqueue(MockResponse().setResponseCode(200))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // On start, MainActivity requests permissions that include fine location.
        val pedido = shadowOf(controller.get()).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido.requestedPermissions)
        // Every requested permission is denied.
        controller.get().onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The same request object is still the last one, so no second permission request followed
        // the denial.
        assertSame(pedido, shadowOf(controller.get()).lastRequestedPermission)
        // With location denied, no service is started.
        assertNull(shadowOf(Apoyo.app).nextStartedService)

        controller.recreate()
        controller.get().onBackPressedDispatcher.onBackPressed() // no page history: the system takes it
        // After the back press the dispatcher still has an enabled callback, so the screen keeps
        // its own back handling.
        assertTrue(controller.get().onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test fun watchdogVerdictsComeInOrder() {
        val carga = ConfigApk.FABRICA.carga // watchdog 12 s, 1 retry, 20 s apart
        // Wraps decidirAnteLaPagina with these defaults: not loading, server reachable, no retries
        // done, one unanswered probe, no recent recreation, no request age and a retry timer of 0.
        // The third argument is always false here. Each assertion changes only one or two of these
        // values.
        fun d(p: Pintado, enCurso: Boolean = false, alcanzable: Boolean = true, hechos: Int = 0, sinResp: Int = 1,
              desdeRecreacion: Long = Long.MAX_VALUE, desdePedida: Long? = null, desdeReintento: Long = 0) =
            decidirAnteLaPagina(p, enCurso, false, alcanzable, hechos, carga, desdeReintento, sinResp, desdeRecreacion, desdePedida)
        // While loading, a painted page is LISTA and a blank page means NADA.
        assertEquals(AnteLaPagina.LISTA, d(Pintado.PINTADA, enCurso = true))
        assertEquals(AnteLaPagina.NADA, d(Pintado.EN_BLANCO, enCurso = true))
        assertEquals(AnteLaPagina.AVISAR, d(Pintado.SIN_RESPUESTA))
        // A second unanswered probe asks for recreation. If a recreation happened 60 s earlier,
        // the result falls back to AVISAR instead.
        assertEquals(AnteLaPagina.RECREAR, d(Pintado.SIN_RESPUESTA, sinResp = 2))
        assertEquals(AnteLaPagina.AVISAR, d(Pintado.SIN_RESPUESTA, sinResp = 2, desdeRecreacion = 60_000))
        assertEquals(AnteLaPagina.NADA, d(Pintado.EN_BLANCO, alcanzable = false, desdePedida = 11_999))
        // When unreachable, the 12 000 ms watchdog bound is inclusive: 11 999 ms waits and 12 000
        // ms gives SIN_SENAL.
        assertEquals(AnteLaPagina.SIN_SENAL, d(Pintado.EN_BLANCO, alcanzable = false, desdePedida = 12_000))
        assertEquals(AnteLaPagina.AVISAR, d(Pintado.EN_BLANCO, desdePedida = 12_000))
        // A blank page with no request age and no retries done gets a retry. Once the single
        // allowed retry is used, the result is AVISAR.
        assertEquals(AnteLaPagina.REINTENTAR, d(Pintado.EN_BLANCO))
        assertEquals(AnteLaPagina.AVISAR, d(Pintado.EN_BLANCO, hechos = 1))
        assertEquals(Pintado.SIN_RESPUESTA, leerPintado("null"))
        // leerPintado treats "null" as no answer and ignores surrounding whitespace.
        assertEquals(Pintado.PINTADA, leerPintado(" 1"))
        assertFalse(tocaReintentoAutomatico(0, carga, 19_999, paginaEnBlanco = true))
        // An automatic retry needs a blank page, fewer than one retry done, and at least 20 000 ms
        // elapsed, with that bound inclusive.
        assertTrue(tocaReintentoAutomatico(0, carga, 20_000, paginaEnBlanco = true))
        assertFalse(tocaReintentoAutomatico(0, carga, 20_000, paginaEnBlanco = false))
        assertFalse(tocaReintentoAutomatico(1, carga, 20_000, paginaEnBlanco = true))
    }

    @Test fun connectivityFollowsTheOwnServersAnswer() = runBlocking {
        val red = ConnectivityMonitor(Apoyo.app)
        server.enqueue(MockResponse().setResponseCode(404))
        // Any answer from the server, even 404, counts as reachable. 503 and 429 do not.
        assertTrue(red.isReachable())
        server.enqueue(MockResponse().setResponseCode(503))
        assertFalse(red.isReachable())
        server.enqueue(MockResponse().setResponseCode(429)) // watchdog v2 is on by default
        assertFalse(red.isReachable())
        // The probe requests the server root.
        assertEquals("/", server.takeRequest().path)
        server.shutdown()
        // After shutdown the connection fails, and the probe returns false.
        assertFalse(red.isReachable())
    }

    @Test fun versionHeaderGoesOnlyToZenitHosts() {
        // Both names resolve to the local server; only the Zenit host gets the header.
        val http = OkHttpClient.Builder().addInterceptor(HeaderVersionZenit.para(Apoyo.app))
            .dns(object : okhttp3.Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) }).build()
        // The uppercase host still receives the header, while otro.example does not.
        for (host in listOf("APP.EMPRESA.EXAMPLE", "otro.example")) {
            server.enqueue(MockResponse())
            http.newCall(Request.Builder().url("http://$host:${server.port}/").build()).execute().close()
        }
        // takeRequest returns requests in the order sent, so the first carries the header value
        // "1" and the second has none.
        assertEquals("1", server.takeRequest().getHeader(HeaderVersionZenit.HEADER))
        assertNull(server.takeRequest().getHeader(HeaderVersionZenit.HEADER))
    }
}
