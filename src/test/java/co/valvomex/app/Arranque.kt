package co.valvomex.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.location.UbicacionService
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's start, with Robolectric as the phone and stubs/servidor.py as the servers (README):
 * `mvn -B test -Dtest=Arranque [-Dservidor=http://127.0.0.1:8787] [-Dusuario=guardia]`.
 * It does the host's part only: the user grants location, the page hands over the session, the
 * system starts the tracking service and delivers a fix, and a minute passes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test fun arrancar() {
        val servidor = System.getProperty("servidor") ?: "http://127.0.0.1:8787"
        val usuario = System.getProperty("usuario") ?: "guardia"
        System.setProperty("zenit.servidor", servidor)
        val app = Apoyo.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.webView)
        // The platform page signs the user in and hands its bundle to the JavaScript interface.
        val bundle = URL("$servidor/sesion?usuario=$usuario").readText()
        (shadowOf(web).getJavascriptInterface(SessionBridge.NOMBRE) as SessionBridge).cacheSession(bundle)

        // The system starts the service the app asked for and delivers one position.
        val pedido = shadowOf(app).nextStartedService
        val servicio = Robolectric.buildService(UbicacionService::class.java, pedido).create()
        runBlocking { servicio.get().considerar(Location("fused").apply { latitude = 4.65; longitude = -74.05; time = System.currentTimeMillis() }) }
        servicio.startCommand(0, 1)

        repeat(60) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val banner = activity.findViewById<View>(R.id.connBanner)
        val visor = activity.findViewById<WebView>(R.id.webView)
        val perfil = co.valvomex.app.data.SessionStore(app).profile()
        println("== Pantalla principal")
        println("sesión: ${perfil?.fullName} (${perfil?.role})")
        println("banner: " + if (banner.visibility == View.VISIBLE) activity.findViewById<TextView>(R.id.bannerStatus).text else "(oculto)")
        println("página: ${shadowOf(visor).lastLoadedUrl}")
        println("user agent: ${visor.settings.userAgentString}")
        println("posiciones en cola: ${runBlocking { OfflineDatabase.get(app).ubicaciones().pendientes(perfil!!.id) }}")

        val raiz = activity.window.decorView
        val imagen = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        val png = File("target/arranque.png")
        png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("captura: ${png.absolutePath}")
    }
}
