/*
 * Turns app events into pending rows in a local Room queue. Callers either await encolar inside a
 * coroutine, or use encolarSinEsperar from synchronous code, which launches encolar on a
 * process-wide IO scope. encolar reads the current remote config and drops any type that recolecta
 * rejects. It then builds an EventoPendiente envelope, inserts it through the TelemetriaDatabase
 * singleton's DAO and trims the queue back to TOPE. Every failure is caught and logged, so callers
 * only ever see true or false.
 */
package co.valvomex.app.telemetria

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import co.valvomex.app.VersionDeLaApp
import co.valvomex.app.config.ConfigApk
import co.valvomex.app.config.ConfigRemota
import co.valvomex.app.data.CachedProfile
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * **El telemétrico**: la puerta por la que un hecho de la app entra a la cola local de
 * eventos. Cada llamada encola y vuelve; un fallo al encolar nunca traba el uso.
 */
object Telemetria {

    /**
     * Event type names stored in each row's tipo. Only ESTADO, CARGA_WEB and CIERRE_PROCESO have
     * their own switch in recolecta, and LATIDO is the type that respetarTope removes first.
     */
    const val ESTADO = "estado"
    const val CARGA_WEB = "carga_web"
    const val CIERRE_PROCESO = "cierre_proceso"
    const val SERVICIO_ARRANQUE = "servicio_arranque"
    const val HORA_CAMBIADA = "hora_cambiada"
    const val LATIDO = "latido"
    const val UBICACION_SISTEMA = "ubicacion_sistema"

    /** Tope de la cola local: al pasarlo se descartan primero los latidos más viejos. */
    const val TOPE = 2000

    /** Decide si se recolecta un tipo: mandan el interruptor general de eventos y el rol;
     *  cierres, cargas web y estado tienen llave propia, el resto se recolecta siempre. */
    fun recolecta(config: ConfigApk, rol: String?, tipo: String): Boolean {
        val i = config.interruptores
        // A null role, or a role missing from the configured roles list, blocks every type even
        // when the general events switch is on.
        if (!i.eventos || rol == null || rol !in config.recoleccion.roles) return false
        return when (tipo) {
            CIERRE_PROCESO -> i.cierres
            CARGA_WEB -> i.cargaWeb
            ESTADO -> i.estado
            else -> true
        }
    }

    /**
     * Encola un evento. Arma el sobre completo (arranques, versión, config vigente y
     * 'ocurrido') y respeta el tope de la cola. Si la recolección está apagada
     * ([recolecta]) o algo falla al armarlo, devuelve `false`. Solo con [delMomento]
     * se anotan el reloj desde el arranque y la cuenta de arranques.
     */
    suspend fun encolar(
        context: Context,
        perfil: CachedProfile,
        tipo: String,
        datos: JSONObject,
        ocurridoMillis: Long = System.currentTimeMillis(),
        delMomento: Boolean = true,
    ): Boolean = withContext(Dispatchers.IO) {
        // The early return inside this block yields false as a normal result, not as a failure, so
        // a type that is switched off is never logged as a warning.
        runCatching {
            val app = context.applicationContext
            val config = ConfigRemota.actual(app)
            if (!recolecta(config, perfil.role, tipo)) return@runCatching false

            // The insert and the trim both go through the same singleton database, so concurrent
            // enqueues share one queue file.
            val dao = TelemetriaDatabase.get(app).eventos()
            dao.encolar(
                EventoPendiente(
                    id = UUID.randomUUID().toString(),
                    tipo = tipo,
                    ocurridoIso = isoUtc(ocurridoMillis),
                    ocurridoMillis = ocurridoMillis,
                    elapsedMs = if (delMomento) SystemClock.elapsedRealtime() else null,
                    arranques = if (delMomento) arranques(app) else null,
                    usuarioId = perfil.id,
                    versionCode = VersionDeLaApp.codigo(app),
                    configVersion = config.configVersion,
                    datosJson = datos.toString(),
                    encoladoMillis = System.currentTimeMillis(),
                ),
            )
            respetarTope(dao)
            true
        }.onFailure {
            // Ni el sobre ni el INSERT deben trabar nada; se anota y listo.
            Log.w(TAG, "no encola $tipo — ${it.javaClass.simpleName}")
        }.getOrDefault(false)
    }

    /** Fuego-y-olvido desde código sincrónico. Resuelve el perfil fuera del hilo de la
     *  UI; si no hay perfil, el evento se pierde en silencio. */
    fun encolarSinEsperar(
        context: Context,
        tipo: String,
        datos: JSONObject,
        perfil: () -> CachedProfile?,
    ) {
        val app = context.applicationContext
        // The timestamp is taken before launching, so the recorded occurrence time is the moment
        // of the call even if the coroutine starts late.
        val ocurrioEn = System.currentTimeMillis()
        alcance.launch {
            // An exception thrown by the profile lambda is treated the same as a missing profile,
            // so the event is dropped without a log entry.
            val p = runCatching { perfil() }.getOrNull() ?: return@launch
            encolar(app, p, tipo, datos, ocurrioEn)
        }
    }

    /** Tope de la cola: descarta latidos primero y, si aún no entra, lo más viejo de
     *  todos hasta volver al techo. */
    private suspend fun respetarTope(dao: EventoDao) {
        // Example: with 2003 rows, sobran is 3 and heartbeats are removed first. If the total is
        // still above 2000 afterwards, the remaining surplus is counted again and taken from the
        // oldest events of any type.
        val sobran = dao.total() - TOPE
        if (sobran <= 0) return
        dao.descartarMasViejos(LATIDO, sobran)
        val sobranTotal = dao.total() - TOPE
        if (sobranTotal > 0) dao.descartarMasViejosDeTodos(sobranTotal)
    }

    /** Cantidad de arranques del dispositivo (`Settings.Global.BOOT_COUNT`);
     *  `null` si el dato no está disponible. */
    fun arranques(context: Context): Int? = runCatching {
        // getInt without a default throws when the setting is absent, and runCatching turns that
        // into null instead of failing the whole envelope.
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
    }.getOrNull()

    /**
     * Tag for the warning that encolar logs when building or inserting an event fails.
     */
    const val TAG = "ZenitTelemetria"
    const val PREFS = "zenit_telemetria"

    /** Alcance propio para los encolados sin espera. */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
