/*
 * Ties process exits recorded by the system to the profile that was active when they happened,
 * then queues them as telemetry. First, marcarSesion stores the active profile id as the process
 * state summary. A later leerNuevos reads the recorded exits and keeps only those carrying the
 * current profile's id. For each one it builds a JSON payload with datos and trazaDe. It then
 * saves the newest exit timestamp in the zenit_telemetria preferences, so the next read starts
 * after it.
 */
package co.valvomex.app.telemetria

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import co.valvomex.app.data.CachedProfile
import org.json.JSONObject

/**
 * Lee los cierres del proceso que anota el sistema (Android 11+, API 30) y los
 * encola como evento `cierre_proceso` del perfil que estaba marcado al morir
 * el proceso.
 *
 * Idempotente: recuerda el último cierre leído, así no vuelve a mandar los
 * cierres viejos que sigue entregando el sistema.
 */
object CierresDelProceso {

    /** Tope de caracteres que se leen de una traza. */
    private const val LECTURA_TRAZA_CHARS = 64 * 1024

    /**
     * Preferences key for the timestamp of the newest exit already handled. leerNuevos skips every
     * exit at or before this timestamp.
     */
    private const val KEY_ULTIMO = "ultimo_cierre_leido"

    /**
     * Anota el perfil activo en el resumen del proceso, para que el siguiente
     * cierre del proceso quede a su nombre.
     *
     * Nunca tira: un fallo solo se anota en el log.
     */
    fun marcarSesion(context: Context, perfilId: String?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            // A null profile is stored as an empty summary. leerNuevos later treats an empty
            // summary as unmarked and never queues it.
            am.setProcessStateSummary((perfilId ?: "").toByteArray())
        } catch (t: Throwable) {
            Log.w(Telemetria.TAG, "no marca la sesión — ${t.javaClass.simpleName}")
        }
    }

    /**
     * Encola los cierres nuevos que correspondan al perfil activo. Si el sistema
     * no responde, no se encola nada.
     */
    suspend fun leerNuevos(context: Context, perfil: CachedProfile?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(Telemetria.PREFS, Context.MODE_PRIVATE)
        // Passing pid 0 and maximum 0 asks for every recorded exit of this package. A thrown
        // exception or a missing service gives an empty list.
        val exits = runCatching {
            app.getSystemService(ActivityManager::class.java)
                ?.getHistoricalProcessExitReasons(app.packageName, 0, 0)
        }.getOrNull().orEmpty()
        // Returning here leaves the stored timestamp as it was, and it guarantees that the later
        // maxOf has at least one exit.
        if (exits.isEmpty()) return

        // Defaults to 0, so on the first read every recorded exit counts as new.
        val ultimo = prefs.getLong(KEY_ULTIMO, 0L)
        // Read once, so every event queued in this pass carries the same leido_at.
        val leidoAt = System.currentTimeMillis()
        // The strict comparison drops an exit whose timestamp equals the stored one. Sorting then
        // queues the remaining exits oldest first.
        exits
            .filter { it.timestamp > ultimo }
            .sortedBy { it.timestamp }
            .forEach { info ->
                // Solo los cierres marcados con el id del perfil activo.
                val bytes = info.processStateSummary
                val quien = bytes?.toString(Charsets.UTF_8)?.trim().orEmpty()
                // Example: the summary " abc " trims to "abc" and is queued only if perfil.id is
                // "abc". With perfil null nothing is queued, but the stored timestamp still
                // advances.
                if (quien.isEmpty() || perfil == null || quien != perfil.id) return@forEach
                Telemetria.encolar(
                    app,
                    perfil,
                    Telemetria.CIERRE_PROCESO,
                    datos(app, info, leidoAt),
                    info.timestamp,
                    false,
                )
            }
        // Se marca como visto todo lo entregado, también los cierres de otros perfiles.
        prefs.edit().putLong(KEY_ULTIMO, exits.maxOf { it.timestamp }).apply()
    }

    private fun datos(context: Context, info: ApplicationExitInfo, leidoAt: Long): JSONObject =
        JSONObject().apply {
            put("motivo_codigo", info.reason)
            // Codes missing from nombreDelMotivo are stored as JSON null, so the key is always
            // present next to motivo_codigo.
            put("motivo", nombreDelMotivo(info.reason) ?: JSONObject.NULL)
            put("subtipo", info.status)
            put("importancia", info.importance)
            // Blank descriptions are left out, and longer ones keep only their first 200
            // characters.
            info.description?.takeIf { it.isNotBlank() }?.let { put("descripcion", it.take(200)) }
            put("pss_kb", info.pss.coerceAtLeast(0L))
            put("rss_kb", info.rss.coerceAtLeast(0L))
            put("leido_at", isoUtc(leidoAt))
            trazaDe(context, info)?.let { put("traza", it) }
        }

    /**
     * Only crash and ANR exits get a trace. Every other reason leaves traza out of the JSON.
     */
    private fun trazaDe(context: Context, info: ApplicationExitInfo): String? = when (info.reason) {
        // Crash de Java: se usa la traza que guardó CapturaDeCrash cerca de esa hora.
        ApplicationExitInfo.REASON_CRASH -> CapturaDeCrash.trazaCerca(context, info.timestamp)
        ApplicationExitInfo.REASON_ANR -> leerTraza(info)
        else -> null
    }

    /**
     * Lee hasta [LECTURA_TRAZA_CHARS] caracteres de la traza que guardó el
     * sistema y la recorta; null si no hay traza, está vacía o falla la lectura.
     */
    private fun leerTraza(info: ApplicationExitInfo): String? =
        runCatching {
            info.traceInputStream?.use { input ->
                val reader = input.reader(Charsets.UTF_8)
                val sb = StringBuilder()
                val buf = CharArray(8 * 1024)
                while (sb.length < LECTURA_TRAZA_CHARS) {
                    // Each read asks for no more than what remains under the cap. For example,
                    // with 60000 characters already read the limit is 5536, so the text never
                    // passes 65536 characters.
                    val n = reader.read(buf, 0, minOf(buf.size, LECTURA_TRAZA_CHARS - sb.length))
                    if (n < 0) break
                    sb.appendRange(buf, 0, n)
                }
                // An empty trace becomes null. Any other trace goes through cortarTraza before it
                // is returned.
                sb.takeIf { it.isNotEmpty() }?.toString()?.let { cortarTraza(it) }
            }
        }.getOrNull()
}
