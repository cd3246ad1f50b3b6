/*
 * Saves the last uncaught crash to a private preferences file and returns it once on a later run.
 * instalar wraps the default uncaught-exception handler to write the trace and its time.
 * trazaCerca reads that pair, accepts it only if it is close to a given time, and clears it.
 */
package co.valvomex.app.telemetria

import android.content.Context
import kotlin.math.abs

/**
 * Guarda la traza del último crash no capturado para poder reportarla en el siguiente arranque.
 */
object CapturaDeCrash {
    const val PREFS = "zenit_crash"
    private const val KEY_TRAZA = "traza"
    private const val KEY_AT = "at"

    @Volatile
    private var instalada = false

    /** Idempotente: instala el handler una sola vez y encadena el handler previo. */
    fun instalar(context: Context) {
        // Setting the flag first makes a repeat call return early. Wrapping again would chain this
        // handler to itself and save each crash twice.
        if (instalada) return
        instalada = true
        val app = context.applicationContext
        val previo = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { hilo, excepcion ->
            runCatching {
                // runCatching swallows any failure while saving, so delegation to the previous
                // handler still happens.
                val traza = excepcion.stackTraceToString()
                // commit(): sincrónico a disco — el apply encolado muere con el proceso.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_TRAZA, cortarTraza(traza))
                    .putLong(KEY_AT, System.currentTimeMillis())
                    .commit()
            }
            // Forwarding keeps whatever the earlier handler did with the crash.
            previo?.uncaughtException(hilo, excepcion)
        }
    }

    /**
     * La traza guardada si el crash ocurrió a menos de [TOLERANCIA_MS] de [salidaMillis]; se consume
     * al leerla para no reportarla dos veces.
     */
    fun trazaCerca(context: Context, salidaMillis: Long): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = prefs.getLong(KEY_AT, 0L)
        val traza = prefs.getString(KEY_TRAZA, null) ?: return null
        // Example: with at = 100000 and salidaMillis = 130000, the gap of 30000 is within 60000
        // and the trace is returned. A gap of 70000 returns null and leaves it stored.
        if (abs(at - salidaMillis) > TOLERANCIA_MS) return null
        // Clearing happens only after a match and removes the trace and timestamp together.
        prefs.edit().clear().apply()
        return traza
    }

    private const val TOLERANCIA_MS = 60_000L
}
