/*
 * Drains the telemetry queue to the server the way UbicacionUploader drains positions: it trims the
 * queue by owner and age, reads a batch, splits it into parts that fit the body limit, posts each
 * part and acts on the answer (delete what was answered, split again on 413, keep on anything
 * else). drenar never throws: every failure leaves the events queued for the next round.
 */
package co.valvomex.app.telemetria

import android.content.Context
import android.util.Log
import co.valvomex.app.data.SessionStore
import co.valvomex.app.net.HeaderVersionZenit
import co.valvomex.app.net.apuntarAlServidor
import co.valvomex.app.sync.SyncException
import co.valvomex.app.sync.TokenProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class EventosUploader(context: Context) {

    private val app = context.applicationContext
    private val dao = TelemetriaDatabase.get(app).eventos()
    private val session = SessionStore(app)
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HeaderVersionZenit.para(app))
        .build()

    /**
     * Sube la cola del usuario en sesión. Con [despertar] sigue tanda tras tanda hasta vaciarla o
     * hasta que una respuesta diga conservar; sin él, una sola tanda.
     */
    suspend fun drenar(despertar: Boolean = false) {
        withContext(Dispatchers.IO) {
            try {
                val userId = session.profile()?.id ?: return@withContext
                dao.borrarDeOtrosUsuarios(userId)
                dao.podar(System.currentTimeMillis() - RETENCION_MS)
                do {
                    val tanda = dao.siguienteTanda(userId, LimitesEventos.EVENTOS_POR_LOTE)
                    if (tanda.isEmpty()) break
                    val token = TokenProvider.get(app).fresh()
                    val jsons = tanda.map { eventoJson(it) }
                    val tamanos = jsons.map { it.toString().toByteArray().size }
                    var seguir = true
                    for (lote in partirEnLotes(tamanos, ENVOLTORIO.toByteArray().size)) {
                        if (!enviar(tanda.slice(lote).zip(jsons.slice(lote)), token)) { seguir = false; break }
                    }
                } while (despertar && seguir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SyncException) {
                Log.w(TAG, "no drena eventos — token: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "no drena eventos — ${e.javaClass.simpleName}")
            }
        }
    }

    /** Manda una parte; `true` si algo se borró y se puede seguir. */
    private suspend fun enviar(parte: List<Pair<EventoPendiente, JSONObject>>, token: String): Boolean {
        val cuerpo = JSONObject().put("eventos", JSONArray(parte.map { it.second })).toString()
        val request = Request.Builder()
            .url(apuntarAlServidor(URL))
            .addHeader("Authorization", "Bearer $token")
            .post(cuerpo.toRequestBody("application/json".toMediaType()))
            .build()
        val (codigo, raw) = runCatching {
            http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        }.getOrDefault(Pair<Int?, String>(null, ""))
        return when (accionAnte(codigo)) {
            AccionAnteRespuesta.BORRAR_LOS_RESPONDIDOS -> {
                val results = runCatching { JSONObject(raw).optJSONArray("results") }.getOrNull() ?: JSONArray()
                val ids = (0 until results.length())
                    .mapNotNull { results.optJSONObject(it)?.optString("id")?.takeIf(String::isNotEmpty) }
                if (ids.isNotEmpty()) dao.borrar(ids)
                // An answer that names no event makes no progress; going on would resend the batch.
                ids.isNotEmpty()
            }
            AccionAnteRespuesta.PARTIR -> parte.size > 1 &&
                enviar(parte.subList(0, parte.size / 2), token) &&
                enviar(parte.subList(parte.size / 2, parte.size), token)
            AccionAnteRespuesta.CONSERVAR -> false
        }
    }

    private companion object {
        const val TAG = "ZenitTelemetria"
        const val URL = "https://app.empresa.example/api/apk/eventos"
        const val ENVOLTORIO = "{\"eventos\":[]}"
        const val RETENCION_MS = 7L * 24 * 60 * 60 * 1000
    }
}
