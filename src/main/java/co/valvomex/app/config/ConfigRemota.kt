/*
 * Keeps the app's effective configuration and refreshes it from the server. actual serves the
 * in-memory copy, and on its first call builds it from the raw body saved in SharedPreferences, or
 * from factory values. refrescar decides under a Mutex whether a request is due, based on forcing,
 * a profile change, or a stale cache plus the 15-minute spacing. It then calls pedir with a bearer
 * token, checks and parses the body, persists the raw body with its timestamp and profile, and
 * replaces the in-memory copy. The attempt markers live only in memory, while the cached body and
 * timestamp survive restarts.
 */
package co.valvomex.app.config

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import co.valvomex.app.net.HeaderVersionZenit
import co.valvomex.app.net.apuntarAlServidor
import co.valvomex.app.sync.TokenProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Guardián de la configuración remota: trae del servidor la configuración
 * vigente del perfil y la guarda en caché.
 *
 * Autenticación: bearer ([TokenProvider]); sin token no se llama.
 *
 * Caché con vigencia de 6 h. Los reintentos se espacian 15 min y
 * "un intento" es un intento, ganado o perdido (el reloj se fija antes
 * de pedir).
 */
object ConfigRemota {

    private const val TAG = "ZenitConfig"
    private const val PREFS = "zenit_config"
    /**
     * The raw response body is stored, not the parsed object, so actual re-parses it with
     * leerConfig.
     */
    private const val KEY_JSON = "json"
    private const val KEY_PERFIL = "perfil"
    private const val KEY_OBTENIDA = "obtenida_at"

    /** Vigencia del caché: pasada, se intenta refrescar aunque no se haya pedido. */
    private const val VIGENCIA_MS = 6 * 3_600_000L

    /** Esperas mínimas entre intentos encadenados de refresco. */
    private const val REINTENTO_MS = 15 * 60_000L

    // Caché en memoria para no releer prefs/parsear por cada lectura.
    @Volatile private var cache: ConfigApk? = null

    // Marcas en memoria (no persistidas): al morir el proceso se puede
    // volver a pedir.
    @Volatile private var ultimoIntento: Long = 0L
    /**
     * After one attempt for a profile, a profile change for that same profile no longer forces
     * requests, even if the attempt failed.
     */
    @Volatile private var ultimoPerfilIntentado: String? = null

    /** Cliente HTTP propio: hasta 25 s por llamada. */
    @Volatile private var cliente: OkHttpClient? = null

    /**
     * Serializes refrescar calls so two callers cannot decide, fetch and write at the same time.
     */
    private val candado = Mutex()

    /** Configuración vigente: la última obtenida del servidor, o la de fábrica. */
    fun actual(context: Context): ConfigApk {
        // Once set, this copy is returned without rereading prefs until refrescar replaces it.
        cache?.let { return it }
        val json = prefs(context).getString(KEY_JSON, null)
        val apk = if (json == null) {
            ConfigApk.FABRICA
        } else {
            // A stored body that is corrupt or lacks config_version gives factory values, which
            // are then cached like any other result.
            val obj = runCatching { JSONObject(json) }.getOrNull()
            if (obj != null && esConfiguracion(obj)) {
                leerConfig(obj)
            } else {
                ConfigApk.FABRICA
            }
        }
        cache = apk
        return apk
    }

    /**
     * Consulta al servidor y persiste. Devuelve true si quedó una
     * configuración NUEVA (distinta a la que regía). Sin perfil no pide.
     * Ante cualquier fallo se queda la vigente.
     *
     * Pide solo si [forzar], si cambió el perfil activo, o si el caché
     * venció y ya pasaron 15 min desde el último intento (siempre se marca
     * el intento antes de pedir).
     */
    suspend fun refrescar(context: Context, perfilId: String?, forzar: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            // A null profile returns before taking the lock, and it does not count as an attempt.
            if (perfilId == null) return@withContext false
            val app = context.applicationContext
            candado.withLock {
                val prefs = prefs(app)
                val ahora = System.currentTimeMillis()
                // Stale when there is no timestamp (0), when it is 6 h or more old, or when it
                // lies in the future. For example, a body obtained 7 h ago is stale.
                val caducado = !prefs.getLong(KEY_OBTENIDA, 0L)
                    .let { it != 0L && ahora - it < VIGENCIA_MS && ahora >= it }
                // True only if the profile differs from the stored one and has not already been
                // tried in this process.
                val perfilNuevo = prefs.getString(KEY_PERFIL, null) != perfilId &&
                    ultimoPerfilIntentado != perfilId
                val forzarAhora = forzar || perfilNuevo
                // A stale cache alone triggers a request only on the first attempt in this process
                // or 15 min after the previous one.
                val cacheVencidoEnEspera = caducado &&
                    (forzarAhora || ultimoIntento == 0L || ahora - ultimoIntento >= REINTENTO_MS)
                if (!forzarAhora && !cacheVencidoEnEspera) return@withLock false
                // Returning here leaves ultimoIntento untouched, so the next call may try again at
                // once.
                val token = TokenProvider.get(app).vigente() ?: run {
                    // Sin bearer no hay petición.
                    Log.i(TAG, "no pide — sin token vigente; espera a que la web lo renueve")
                    return@withLock false
                }
                // Marked before the request, so a failed or empty answer still counts toward the
                // 15-minute spacing.
                ultimoIntento = ahora
                ultimoPerfilIntentado = perfilId
                val body = try {
                    pedir(app, token)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    Log.i(TAG, "no pide — ${e.javaClass.simpleName}")
                    null
                } ?: return@withLock false

                val obj = runCatching { JSONObject(body) }.getOrNull()
                if (obj == null || !esConfiguracion(obj)) {
                    Log.w(TAG, "200 sin configuración: se conserva la vigente")
                    return@withLock false
                }
                val nueva = leerConfig(obj)
                // Read before the write, so an empty cache compares against the stored body.
                val vigente = actual(app)
                // The body, its timestamp and its profile are written together. apply updates the
                // preferences in memory at once and writes to disk in the background.
                prefs.edit()
                    .putString(KEY_JSON, body)
                    .putLong(KEY_OBTENIDA, ahora)
                    .putString(KEY_PERFIL, perfilId)
                    .apply()
                // Data-class equality compares every field, configVersion included.
                val cambio = nueva != vigente
                cache = nueva
                Log.i(TAG, "vigente ${nueva.configVersion}" + if (cambio) " (cambió)" else "")
                cambio
            }
        }

    /**
     * GET de la configuración con bearer: el body crudo si responde 200,
     * null con cualquier otro status o sin body. Los errores de red se
     * propagan al llamador.
     */
    internal fun pedir(context: Context, token: String): String? {
        val request = Request.Builder()
            .url(apuntarAlServidor("https://app.empresa.example/api/apk/config"))
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        // use closes the response on every path. Any status other than 200 gives null, which
        // refrescar treats as no change.
        return http(context).newCall(request).execute().use { response ->
            if (response.code != 200) {
                Log.i(TAG, "servidor respondió ${response.code}: se conserva la vigente")
                null
            } else {
                response.body?.string()
            }
        }
    }

    private fun http(context: Context): OkHttpClient {
        cliente?.let { return it }
        // Checked again inside the lock so that only one client is ever built and stored.
        return synchronized(this) {
            cliente ?: OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .addInterceptor(HeaderVersionZenit.para(context))
                .build()
                .also { cliente = it }
        }
    }

    /**
     * Always uses the application context, so callers may pass any context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
