/*
 * Runs continuous location tracking as a foreground service for as long as a session and
 * fine-location permission exist. Fused-provider fixes arrive on the main looper and are handed to
 * considerar on an IO coroutine, which queues only those that moved far enough or waited long
 * enough into the offline database. Two loops share the service scope: one drains positions and
 * events and refreshes remote config, re-binding the request when thresholds change, and one emits
 * a heartbeat and a phone snapshot. A runtime receiver reports clock and system-location switches.
 * The shared params, ultimaEncolada and desdeUltimoLatido tie the pieces together.
 */
package co.valvomex.app.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import co.valvomex.app.MainActivity
import co.valvomex.app.R
import co.valvomex.app.config.ConfigApk
import co.valvomex.app.config.ConfigRemota
import co.valvomex.app.data.CachedProfile
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.SessionStore
import co.valvomex.app.data.UbicacionPendiente
import co.valvomex.app.telemetria.EstadoDelTelefono
import co.valvomex.app.telemetria.EventosUploader
import co.valvomex.app.telemetria.Telemetria
import co.valvomex.app.telemetria.firmaDelEstado
import co.valvomex.app.telemetria.isoUtc

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * El rastreo continuo de la jornada, en un servicio en primer plano.
 *
 *  - Cada fix se compara contra el último que se encoló, y solo se guarda si se movió al menos
 *    `distanciaMinimaM` o si pasó `intervaloForzadoS`.
 *  - `accuracy` y `speed` se leen del fix, y se marca si la posición es simulada.
 *  - **Latido** cada `latidoMin` minutos: última posición encolada, cuántas posiciones esperan
 *    al uploader y cuántas se encolaron desde el latido anterior.
 *  - **Telemetría**: un snapshot del teléfono al arrancar y después solo si cambió o pasó un
 *    día; y un evento cada vez que cambia la hora o se apaga o prende la ubicación del sistema.
 *
 * Todo se encola y el drenaje lo sube cuando puede.
 */
class UbicacionService : Service() {

    /**
     * SupervisorJob keeps one failed child, such as a drain loop that throws, from cancelling the
     * telemetry loop or pending considerar calls; the whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fused: FusedLocationProviderClient
    private lateinit var session: SessionStore

    /**
     * Los umbrales vigentes: arrancan con los de fábrica y se reemplazan por los de la
     * configuración remota.
     */
    @Volatile private var params = ConfigApk.FABRICA.ubicacion
    /**
     * Incremented per queued fix and reset atomically by each heartbeat, so it counts fixes per
     * heartbeat window.
     */
    private val desdeUltimoLatido = AtomicInteger(0)
    /**
     * Null until the first fix is queued, which makes the first fix after each service creation
     * always pass both thresholds in considerar.
     */
    @Volatile private var ultimaEncolada: Location? = null
    /**
     * Guards the receiver and the telemetry loop so repeated onStartCommand calls on the same
     * instance start them only once.
     */
    private var arrancado = false

    /** El último vistazo a la ubicación del sistema, para detectar cuándo cambia. */
    @Volatile private var ubicacionEncendida: Boolean? = null

    /** El receptor de los eventos de estado (hora, GPS). */
    private var receptor: BroadcastReceiver? = null
    /**
     * Wall clock minus elapsedRealtime at the last check; it stays constant unless the wall clock
     * is moved, because both advance together.
     */
    private var desfasePared: Long = 0

    /**
     * Runs on the main looper given to requestLocationUpdates and only hands the newest fix of the
     * batch to the IO scope, so database work never blocks the main thread.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            scope.launch { considerar(loc) }
        }
    }
    /**
     * Kept so arrancarDrenaje can tell whether a drain loop is already running and onDestroy can
     * cancel both loops.
     */
    private var drenaje: Job? = null
    private var telemetria: Job? = null

    /**
     * Dependencies are built here because onStartCommand can run several times per instance while
     * onCreate runs once.
     */
    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
        crearCanal()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * `intent == null` quiere decir que el sistema reencendió al servicio después de matarlo
     * (por eso existe el `START_STICKY`). La causa del arranque va en la telemetría.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before any check because a start through startForegroundService must reach
        // startForeground even when the service then stops itself right away.
        startForeground(NOTIF_ID, construirNotificacion())
        val permiso = tienePermisoDeUbicacion()
        val conSesion = session.hasSession()
        if (!permiso || !conSesion) {
            Log.w(TAG, "no arranca — permiso=$permiso sesion=$conSesion")
            stopSelf()
            return START_NOT_STICKY
        }

        // Reloaded on every start so a restart picks up the cached remote thresholds without
        // waiting for the drain loop.
        params = ConfigRemota.actual(this).ubicacion
        Log.i(TAG, "arranca — fix cada ${params.intervaloS}s; " +
            "encola a ${params.distanciaMinimaM}m o cada ${params.intervaloForzadoS}s")
        // Runs on every start; arrancarDrenaje itself skips launching when its loop is still
        // active.
        pedirPosiciones()
        arrancarDrenaje()

        if (!arrancado) {
            arrancado = true
            registrarReceptor()
            arrancarTelemetria(if (intent == null) "sistema" else "app")
        }
        return START_STICKY
    }

    /**
     * Location updates and the receiver are released before the scope is cancelled;
     * unregisterReceiver is wrapped because it throws when the receiver was never registered.
     */
    override fun onDestroy() {
        fused.removeLocationUpdates(callback)
        receptor?.let { runCatching { unregisterReceiver(it) } }
        receptor = null
        drenaje?.cancel()
        telemetria?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    // --- Telemetría del teléfono ---------------------------------------------------------- -

    /**
     * El snapshot completo al arrancar y, cada `latidoMin` minutos, el latido y el estado del
     * teléfono (este último solo si cambió o pasó un día).
     */
    private fun arrancarTelemetria(causa: String) {
        // The start event and a forced snapshot are sent only if a cached profile exists; without
        // one the loop still runs and retries each period.
        telemetria = scope.launch {
            session.profile()?.let { perfil ->
                Telemetria.encolar(
                    this@UbicacionService, perfil, Telemetria.SERVICIO_ARRANQUE,
                    JSONObject().put("causa", causa)
                )
                enviarEstado(perfil, forzar = true)
            }

            while (isActive) {
                val cfg = ConfigRemota.actual(this@UbicacionService)
                val recol = cfg.recoleccion
                // Se relee en cada vuelta para que un cambio de `latidoMin` se note sin reiniciar.
                delay(recol.latidoMin * 60_000L)

                // A missing profile skips this round only and waits another full period.
                val perfil = session.profile() ?: continue
                latido(perfil)
                enviarEstado(perfil, forzar = false)
            }
        }
    }

    /**
     * El pulso de "sigo acá": la última posición encolada, cuántas esperan en la cola y cuántas
     * se encolaron desde el latido anterior.
     */
    private suspend fun latido(perfil: CachedProfile) {
        val payload = JSONObject()
        // The timestamp key is omitted until some fix has been queued in this instance.
        ultimaEncolada?.let { payload.put("ultima_posicion_at", isoUtc(it.time)) }
        // If the count query fails the key is left out instead of reporting a wrong number.
        runCatching { OfflineDatabase.get(this).ubicaciones().pendientes(perfil.id) }
            .getOrNull()?.let { payload.put("posiciones_encoladas", it) }
        // getAndSet returns the count and zeroes it in one step, so fixes queued while this runs
        // fall into the next window.
        payload.put("posiciones_desde_ultimo_latido", desdeUltimoLatido.getAndSet(0))
        Telemetria.encolar(this, perfil, Telemetria.LATIDO, payload)
    }

    /**
     * El snapshot del teléfono. No se repite cada rato: si la firma no cambió y no pasó un día,
     * se salta.
     */
    private suspend fun enviarEstado(perfil: CachedProfile, forzar: Boolean) {
        // A failed capture sends nothing and leaves the saved signature untouched, so the next
        // round tries again.
        val payload = runCatching { EstadoDelTelefono.capturar(this) }.getOrNull() ?: return
        val firma = firmaDelEstado(payload)
        val prefs = getSharedPreferences(Telemetria.PREFS, MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        val ultima = prefs.getLong(KEY_ESTADO_AT, 0L)
        // Skips only when not forced, the signature matches, less than a day passed and the clock
        // did not go back; sent at 10:00 with the same signature, a 15:00 round skips, but a round
        // the next day sends, as does one after the clock was set back before 10:00.
        if (!forzar && firma == prefs.getString(KEY_ESTADO_FIRMA, null) && ahora - ultima < UN_DIA_MS
            && ahora >= ultima
        ) return

        // Solo se marca como enviado si quedó encolado.
        if (Telemetria.encolar(this, perfil, Telemetria.ESTADO, payload)) {
            // Saved only after a successful enqueue, so a failed enqueue makes the next heartbeat
            // retry the same snapshot.
            prefs.edit().putString(KEY_ESTADO_FIRMA, firma).putLong(KEY_ESTADO_AT, ahora).apply()
        }
    }

    // --- Eventos en vivo ------------------------------------------------------------------ -

    /**
     * Escucha los cambios de hora, de zona horaria y de la ubicación del sistema con un receptor
     * registrado en tiempo de ejecución.
     */
    private fun registrarReceptor() {
        // A receiver already in place means this is a repeated call; registering twice would
        // report each event twice.
        if (receptor != null) return

        // Snapshots are taken before registering so the first broadcast compares against the
        // current state, not against null.
        ubicacionEncendida = ubicacionDelSistema()
        desfasePared = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        val nuevo = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_TIME_CHANGED -> alCambiarLaHora("hora")
                    Intent.ACTION_TIMEZONE_CHANGED -> alCambiarLaHora("zona")
                    LocationManager.PROVIDERS_CHANGED_ACTION -> alCambiarLaUbicacion()
                }
            }
        }
        val filtro = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to it; the three actions are
            // system broadcasts and still arrive.
            ContextCompat.registerReceiver(
                this, nuevo, filtro, ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receptor = nuevo
        } catch (e: Throwable) {
            // Sin esto perdemos solo los eventos de estado; el rastreo sigue andando.
            Log.w(TAG, "no registra el receptor — ${e.javaClass.simpleName}")
        }
    }

    /**
     * Runs on the main thread from onReceive; only the enqueue goes to the IO scope.
     */
    private fun alCambiarLaHora(accion: String) {
        // Si la hora de pared se corrió respecto del reloj monótono, alguien la movió. Los saltos
        // de menos de un minuto no se reportan.
        val paredAhora = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // Wall 1,000,000 and elapsed 400,000 give an offset of 600,000; moving the clock 90 s
        // forward makes it 690,000, so delta is 90,000 and is reported.
        val delta = paredAhora - desfasePared
        desfasePared = paredAhora
        // The one-minute threshold applies only to time changes; a time-zone change is always
        // reported, with whatever delta it carries.
        if (accion == "hora" && abs(delta) < UMBRAL_HORA_MS) return

        // Null when the setting can't be read, and then the key is left out of the event.
        val automatica = runCatching {
            Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        }.getOrNull()
        scope.launch {
            val perfil = session.profile() ?: return@launch
            Telemetria.encolar(
                this@UbicacionService, perfil, Telemetria.HORA_CAMBIADA,
                JSONObject().put("accion", accion).put("delta_estimado_ms", delta)
                    .apply { automatica?.let { put("hora_automatica", it) } }
            )
        }
    }

    /**
     * PROVIDERS_CHANGED_ACTION fires for any single provider switch, so only a flip of the overall
     * enabled flag is reported.
     */
    private fun alCambiarLaUbicacion() {
        // An unreadable state is ignored and leaves the last known value in place.
        val ahora = ubicacionDelSistema() ?: return
        if (ahora == ubicacionEncendida) return
        ubicacionEncendida = ahora
        scope.launch {
            val perfil = session.profile() ?: return@launch
            Telemetria.encolar(
                this@UbicacionService, perfil, Telemetria.UBICACION_SISTEMA,
                JSONObject().put("encendida", ahora)
            )
        }
    }

    /**
     * Null when the service is unavailable or the query throws, so callers can tell "unknown" from
     * "off".
     */
    private fun ubicacionDelSistema(): Boolean? = runCatching {
        (getSystemService(LOCATION_SERVICE) as? LocationManager)?.let {
            LocationManagerCompat.isLocationEnabled(it)
        }
    }.getOrNull()

    // --- Pedir y decidir ------------------------------------------------------------------ -

    private fun pedirPosiciones() {
        // Read once so every value in the request comes from the same config, even if another
        // thread replaces params meanwhile.
        val p = params

        // With intervaloS 10 and intervaloMinimoS 30 the minimum is clipped to 10,000 ms, the
        // request interval.
        val intervaloMs = p.intervaloS * 1000L
        val request = LocationRequest.Builder(
                // `intervaloS` es la cadencia que pide la configuración.
            Priority.PRIORITY_HIGH_ACCURACY, intervaloMs)
                // El mínimo nunca pasa del intervalo pedido.
                .setMinUpdateIntervalMillis(minOf(p.intervaloMinimoS * 1000L, intervaloMs))
                // Los fixes pueden agruparse hasta el intervalo forzado.
                .setMaxUpdateDelayMillis(p.intervaloForzadoS * 1000L)
                .build()

        // Without the permission the method returns quietly and the service keeps running without
        // fixes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return

        // A thrown error is swallowed, which also leaves the service running with no updates.
        runCatching { fused.requestLocationUpdates(request, callback, mainLooper) }
    }

    /**
     * Decide si el fix se encola: si se movió lo bastante desde el último encolado o si ya pasó
     * el intervalo forzado.
     */
    suspend fun considerar(loc: Location) {
        // Without a cached profile fixes are dropped, since each queued row needs a user id.
        val profile = session.profile() ?: return
        val anterior = ultimaEncolada
        val p = params

        // With distanciaMinimaM 50 and intervaloForzadoS 300, a fix 20 m away after 120 s is
        // dropped, while the same 20 m after 310 s is queued by the time rule.
        val porDistancia = anterior == null || anterior.distanceTo(loc) >= p.distanciaMinimaM
        val porForzado = anterior == null ||
            (loc.time - anterior.time) >= p.intervaloForzadoS * 1000L
        if (!porDistancia && !porForzado) {
            Log.d(TAG, "descarta fix — se movió ${anterior?.distanceTo(loc)?.toInt()}m")
            return
        }

        // Each row gets a random client UUID and the fix's own capture time, not the time it was
        // processed.
        val dao = OfflineDatabase.get(this).ubicaciones()
        dao.encolar(
            UbicacionPendiente(
                id = UUID.randomUUID().toString(),
                userId = profile.id,
                capturedAtIso = iso(loc.time),
                lat = loc.latitude,
                lng = loc.longitude,
                // Un fix sin radio de error no lleva la clave, no un cero que se lee como "exacto".
                precisionM = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
                velocidadMps = if (loc.hasSpeed()) loc.speed.toDouble() else null,
                esSimulada = esSimulada(loc),
                bateriaPct = bateria(),
                dispositivo = "${Build.MANUFACTURER} ${Build.MODEL}",
                capturedAtMillis = loc.time
            )
        )
        // Updated only after the insert, so a failed insert leaves the previous reference point
        // for the next fix.
        ultimaEncolada = loc
        desdeUltimoLatido.incrementAndGet()
        Log.i(TAG,
            "encola — ±${loc.accuracy.toInt()}m, simulada=${esSimulada(loc)}, " +
                "en cola ${dao.pendientes(profile.id)}")
    }

    /**
     * isMock exists from Android 12; older versions use isFromMockProvider.
     */
    private fun esSimulada(loc: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else loc.isFromMockProvider

    /** Nivel 0..100. Si el sensor no responde o da algo fuera de rango, null. */
    private fun bateria(): Int? = runCatching {
        // The cast and the property read both sit inside runCatching, so any failure yields null
        // instead of an exception.
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }
    }.getOrNull()

    // --- Drenado y configuración ---------------------------------------------------------- -

    /**
     * Cada `drenajeS` segundos drena posiciones y telemetría, refresca la configuración remota
     * y, si cambió, la aplica.
     */
    private fun arrancarDrenaje() {
        // A new loop is launched only when none exists or the previous one has ended.
        drenaje?.takeIf { it.isActive } ?: run {
            drenaje = scope.launch {
                while (isActive) {
                    // An uploader failure is only logged so event draining and config refresh
                    // still run this round.
                    runCatching { UbicacionUploader(this@UbicacionService).drenar() }
                        .onFailure { Log.w(TAG, "drenaje falló", it) }
                    EventosUploader(this@UbicacionService).drenar(despertar = true)
                    runCatching {
                        // aplicarConfiguracion runs only when refrescar reports a change.
                        if (ConfigRemota.refrescar(this@UbicacionService, session.profile()?.id)) {
                            aplicarConfiguracion()
                        }
                    }.onFailure { Log.w(TAG, "configuración falló", it) }
                    // params is read each round, so a new drenajeS applies from the next wait.
                    delay(params.drenajeS * 1000L)
                }
            }
        }
    }

    /**
     * Si la configuración nueva trae otros umbrales, se religa el request de la ubicación para
     * que use la cadencia nueva sin reiniciar el servicio.
     */
    private fun aplicarConfiguracion() {
        // Compared by equality with the current params; an equal config leaves the running request
        // untouched.
        val ubicacion = ConfigRemota.actual(this).ubicacion
        if (ubicacion == params) return
        Log.i(TAG, "configuración nueva — fix cada ${ubicacion.intervaloS}s; " +
            "encola a ${ubicacion.distanciaMinimaM}m o cada ${ubicacion.intervaloForzadoS}s")
        params = ubicacion
        // The old request is removed before asking again so the callback isn't left on the
        // previous cadence.
        fused.removeLocationUpdates(callback)
        pedirPosiciones()
    }

    // --- La notificación del turno -------------------------------------------------------- -

    private fun crearCanal() {
        // IMPORTANCE_LOW shows the ongoing notification without sound; a missing manager leaves no
        // channel created.
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(
                CANAL, "Turno en curso", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Se muestra mientras tu turno está activo en la app."
                setShowBadge(false)
            }
        )
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
     * FLAG_UPDATE_CURRENT reuses an existing one with the same request code.
     */
    private fun construirNotificacion(): Notification {
        // Tocarla abre la app.
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val texto = "Tu recorrido queda como respaldo de tu ronda. Termina al cerrar sesión."
        return NotificationCompat.Builder(this, CANAL)
            .setContentTitle("Turno en curso")
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(tap)
            .build()
    }

    private fun tienePermisoDeUbicacion(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Always formats in UTC with a literal Z, so 0 becomes 1970-01-01T00:00:00.000Z; a new
     * formatter per call avoids sharing the non-thread-safe SimpleDateFormat across coroutines.
     */
    private fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    companion object {
        const val TAG = "ZenitUbicacion"
        private const val CANAL = "recorrido_jornada"
        private const val NOTIF_ID = 4711

        // Telemetría
        private const val KEY_ESTADO_FIRMA = "estado_firma"
        private const val KEY_ESTADO_AT = "estado_at"
        // A day in milliseconds; after this long a snapshot is sent even when its signature is
        // unchanged.
        private const val UN_DIA_MS = 86_400_000L
        // Time jumps smaller than this are treated as drift and not reported.
        private const val UMBRAL_HORA_MS = 60_000L

        /** Arranca el rastreo como servicio en primer plano. */
        fun arrancar(context: Context) {
            // Starting through startForegroundService is why onStartCommand calls startForeground
            // before anything else.
            ContextCompat.startForegroundService(
                context, Intent(context, UbicacionService::class.java)
            )
        }

        // stopService leads to onDestroy, which releases the location request, the receiver and
        // both loops.
        fun detener(context: Context) {
            context.stopService(Intent(context, UbicacionService::class.java))
        }
    }
}
