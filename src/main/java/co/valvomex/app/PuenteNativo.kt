/*
 * Installs the web-message bridge on a WebView when both the remote switch and the WebView feature
 * allow it. Messages from the allowed origins go as text to responder, with an AccionesDelTelefono
 * bound to the activity, and the JSON string it returns is posted back through the reply proxy.
 */
package co.valvomex.app

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import co.valvomex.app.config.ConfigRemota
import co.valvomex.app.net.HOSTS_DE_ZENIT

/**
 * El puente nativo de Zenit — la mitad que vive en la APP.
 *
 * [responder] es puro; lo que toca el WebView se queda en [instalar].
 *
 * Las garantías, en este archivo:
 *   · lo compuerta el INTERRUPTOR REMOTO (`puente_v2`);
 *   · el puente no existe si este WebView no soporta listeners;
 *   · un mensaje que no viene de la página principal se rechaza.
 */
object PuenteNativo {

    /** El nombre del objeto que la página ve. */
    const val NOMBRE = "ZenitNativo"

    /** Los orígenes que pueden hablarle: `https://` más cada host de Zenit. */
    val ORIGENES: Set<String> = HOSTS_DE_ZENIT.map { "https://$it" }.toSet()

    /**
     * Cablea el puente si el interruptor y el WebView lo admiten. `true` si quedó puesto.
     */
    fun instalar(activity: Activity, webView: WebView): Boolean {
        // Checked first, so with the switch off neither the feature check nor the listener
        // registration happens.
        if (!ConfigRemota.actual(activity).interruptores.puenteV2) return false

        // Un WebView viejo no sabe escuchar mensajes: se queda sin puente.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.i(TAG, "este WebView no soporta WEB_MESSAGE_LISTENER: sin puente nuevo")
            return false
        }

        val acciones = AccionesDelTelefono(activity)
        // If addWebMessageListener throws, the failure is logged by exception class name only and
        // instalar returns false.
        return runCatching {
            WebViewCompat.addWebMessageListener(webView, NOMBRE, ORIGENES) {
                    _, mensaje, _, principal, respuesta ->
                // El origen ya lo filtró ORIGENES; acá solo se atiende al marco principal.
                val texto = mensaje.data ?: return@addWebMessageListener
                val salida = if (principal) responder(texto, acciones) else rechazo(null,
                    "Solo desde la página principal.")
                // Si la respuesta no se puede entregar, se descarta sin romper nada.
                runCatching { respuesta.postMessage(salida) }
            }
        }.onFailure {
            Log.w(TAG, "no se instaló — ${it.javaClass.simpleName}")
        }.isSuccess
    }

    private const val TAG = "ZenitPuente"
}
