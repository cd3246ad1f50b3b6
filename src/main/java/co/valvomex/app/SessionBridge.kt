/*
 * Keeps the web page's session bundle in private preferences. The page hands it over through the
 * JavaScript interface after signing in and clears it on signing out; SessionStore reads it back.
 */
package co.valvomex.app

import android.content.Context
import android.webkit.JavascriptInterface
import co.valvomex.app.location.UbicacionService
import co.valvomex.app.telemetria.CierresDelProceso

/** La sesión que la página entrega al teléfono (objeto JavaScript `ZenitSesion`). */
class SessionBridge(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** El bundle guardado, tal como lo entregó la página. */
    val cachedBundle: String? get() = prefs.getString(KEY_BUNDLE, null)

    fun hasSession(): Boolean = cachedBundle?.let { perfilDelBundle(it) } != null

    /** Cuándo se guardó el bundle (0 si nunca). */
    fun lastUpdatedAt(): Long = prefs.getLong(KEY_AT, 0L)

    /**
     * Guarda el bundle. Si cambió el perfil, marca el proceso a su nombre y arranca el rastreo.
     */
    @JavascriptInterface
    fun cacheSession(json: String) {
        val anterior = cachedBundle?.let { perfilDelBundle(it) }
        prefs.edit().putString(KEY_BUNDLE, json).putLong(KEY_AT, System.currentTimeMillis()).commit()
        val perfil = perfilDelBundle(json)
        if (perfil != null && perfil != anterior) {
            CierresDelProceso.marcarSesion(app, perfil)
            UbicacionService.arrancar(app)
        }
    }

    /** Cierra la sesión: borra el bundle, desmarca el proceso y detiene el rastreo. */
    @JavascriptInterface
    fun clearSession() {
        prefs.edit().clear().commit()
        CierresDelProceso.marcarSesion(app, null)
        UbicacionService.detener(app)
    }

    companion object {
        const val NOMBRE = "ZenitSesion"
        private const val PREFS = "zenit_sesion"
        private const val KEY_BUNDLE = "bundle"
        private const val KEY_AT = "updated_at"
    }
}
