/*
 * Sets up crash telemetry when the app process starts. Crash capture is installed synchronously
 * first. A background coroutine then loads the stored profile, tags the session and collects new
 * process exits.
 */
package co.valvomex.app

import android.app.Application
import android.util.Log
import co.valvomex.app.data.SessionStore
import co.valvomex.app.telemetria.CapturaDeCrash
import co.valvomex.app.telemetria.CierresDelProceso
import co.valvomex.app.telemetria.Telemetria
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application de Valvomex. Al arrancar el proceso:
 *
 *  1. Instala la captura global de crashes ([CapturaDeCrash]).
 *  2. En un hilo de fondo marca esta sesión con el id del perfil guardado
 *     (si lo hay) y lee los cierres previos del proceso ([CierresDelProceso]).
 */
class ZenitApplication : Application() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and Dispatchers.IO keeps
     * the startup work off the main thread. The scope is never cancelled here, so it lives as long
     * as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // Primero: cualquier crash posterior debe poder registrarse.
        runCatching { CapturaDeCrash.instalar(this) }

        scope.launch {
            runCatching {
                // The profile may be null when none is stored. In that case the session is marked
                // with a null id and leerNuevos receives null.
                val profile = SessionStore(this@ZenitApplication).profile()

                // La sesión se marca antes de leer los cierres nuevos.
                CierresDelProceso.marcarSesion(this@ZenitApplication, profile?.id)

                CierresDelProceso.leerNuevos(this@ZenitApplication, profile)
            }.onFailure { t ->
                // Un fallo aquí solo se registra; no tumba el arranque.
                Log.w(Telemetria.TAG, "arranque — ${t.javaClass.simpleName}")
            }
        }
    }
}
