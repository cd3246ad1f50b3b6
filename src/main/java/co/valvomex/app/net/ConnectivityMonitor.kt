package co.valvomex.app.net

import android.content.Context
import android.net.ConnectivityManager
import co.valvomex.app.config.ConfigRemota
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lógica pura del veredicto de la base propia: decide si una respuesta HTTP cuenta como "hay red".
 *
 * Una respuesta cuenta como "hay red" si:
 *  - es un despacho con sentido (2xx/3xx/4xx), y
 *  - en modo v2 ([watchdogV2]) no es 403 ni 429. Sin v2, 403/429 también cuentan como "hay red".
 *
 * 5xx o sin respuesta NO cuentan como "hay red".
 */
internal fun respuestaCuentaComoRed(codigo: Int, watchdogV2: Boolean): Boolean =
    codigo in 200..499 && (
        !watchdogV2 || (codigo != 403 && codigo != 429)
    )

/**
 * ¿Hay red de verdad? Sin red activa en el teléfono, no; con red, una petición corta a la base
 * propia decide, con el veredicto de [respuestaCuentaComoRed]. Sin respuesta, no.
 */
class ConnectivityMonitor(context: Context) {

    private val app = context.applicationContext
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    suspend fun isReachable(): Boolean = withContext(Dispatchers.IO) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm?.activeNetwork == null) return@withContext false
        val watchdogV2 = ConfigRemota.actual(app).interruptores.watchdogV2
        val request = Request.Builder().url(apuntarAlServidor(BASE)).get().build()
        runCatching {
            http.newCall(request).execute().use { respuestaCuentaComoRed(it.code, watchdogV2) }
        }.getOrDefault(false)
    }

    private companion object {
        const val BASE = "https://app.empresa.example/"
    }
}
