/*
 * Uploads the signed-in profile's queued offline records to the server in a single batch and
 * writes the server's verdict for each record back to the local store. sync checks the session and
 * configuration, loads pending records and makes sure the access token is fresh. It then uploads
 * each record's local media through MediaUploader and puts the returned URLs into that record's
 * JSON. The batch is posted with the bearer token, and the response's results array is matched to
 * local rows by client_id. Every call on an instance shares the same SessionStore, DAO and
 * OkHttpClient.
 */
package co.valvomex.app.sync

import android.content.Context
import co.valvomex.app.data.OfflineDatabase
import co.valvomex.app.data.OfflineRecord
import co.valvomex.app.data.OfflineRecordDao
import co.valvomex.app.data.SessionStore
import co.valvomex.app.net.apuntarAlServidor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronización offline.
 *
 * Sube las fotos de cada registro pendiente y luego manda el lote
 * completo a `POST /api/offline-sync`.
 */
class SyncClient(context: Context) {

    private val appContext = context.applicationContext
    private val session = SessionStore(appContext)
    private val dao: OfflineRecordDao = OfflineDatabase.get(appContext).records()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher because the DAO calls, file checks and OkHttp execute() all block.
     * Any exception thrown before the batch is posted leaves every local status untouched.
     */
    suspend fun sync(): SyncSummary = withContext(Dispatchers.IO) {
        val profile = session.profile() ?: throw SyncException("No hay sesión. Inicia sesión primero.")
        val supabaseUrl = session.supabaseUrl()
            ?: throw SyncException("Configuración incompleta. Reconéctate e inicia sesión.")
        val anonKey = session.anonKey()
            ?: throw SyncException("Configuración incompleta. Reconéctate e inicia sesión.")

        val pending = dao.pendingForUser(profile.id)
        // With nothing pending, there is no token refresh or network call, and the summary is all
        // zeros.
        if (pending.isEmpty()) return@withContext SyncSummary(0, 0, 0)

        // The token is checked once per sync, before any upload, so every upload and the batch
        // POST use the same token.
        val token = ensureFreshToken(supabaseUrl, anonKey)
        val uploader = MediaUploader(http, supabaseUrl, anonKey)

        // 1) Subir fotos y armar el lote con media_urls ya resueltas.
        val records = JSONArray()
        for (record in pending) {
            // payloadJson is parsed anew for each record, so URLs are written into this copy while
            // the stored payload keeps its local paths.
            val data = JSONObject(record.payloadJson)
            val mediaUris = record.mediaList()
            if (mediaUris.isNotEmpty()) {
                val module = mediaModuleFor(record.type)
                val urls = JSONArray()
                for (uri in mediaUris) {
                    // URLs are added in mediaList order, so they line up with the local URIs. If
                    // one upload fails, the whole sync stops.
                    urls.put(uploader.upload(uri, profile.id, module, token))
                }
                // Inventory records carry their URLs under photos and every other type under
                // media_urls. The new array replaces whatever that field held in the payload.
                data.put(mediaFieldFor(record.type), urls)
            }
            // Revista del supervisor: sube también firmas y fotos (ruta local → URL).
            if (record.type == OfflineRecord.TYPE_SUPERVISOR_VISIT) {
                // The revista object is changed in place, so its uploaded URLs go out inside data
                // below.
                data.optJSONObject("revista")?.let { revista ->
                    uploadRevistaMedia(revista, profile.id, token, uploader)
                }
            }
            records.put(
                JSONObject()
                    .put("client_id", record.clientId)
                    .put("type", record.type)
                    .put("created_at", record.createdAt)
                    .put("data", data)
            )
        }

        // 2) Enviar el lote.
        val url = apuntarAlServidor("$BASE_URL/api/offline-sync")
        val body = JSONObject().put("records", records).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()

        val text = http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A 401 is reported as an expired session before the generic failure check, even
            // though the token was checked for freshness just before.
            if (response.code == 401) {
                throw SyncException("Tu sesión expiró. Inicia sesión para sincronizar.")
            }
            if (!response.isSuccessful) {
                // Uses the server's error text when the body is JSON with a non-empty error field.
                // Otherwise, for example on a 500 with an HTML body, the message is "Error al
                // sincronizar (500).".
                val msg = runCatching { JSONObject(raw).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotEmpty() } ?: "Error al sincronizar (${response.code})."
                throw SyncException(msg)
            }
            raw
        }

        // 3) Reconciliar por client_id.
        val results = JSONObject(text).optJSONArray("results") ?: JSONArray()
        var inserted = 0
        var duplicate = 0
        var error = 0
        for (i in 0 until results.length()) {
            // Entries that are not objects are skipped. Local records that do not appear in
            // results get no status change here.
            val result = results.optJSONObject(i) ?: continue
            val clientId = result.optString("client_id")
            // Both inserted and duplicate mark the record as synced. Any other status, including a
            // missing one, marks it as an error, with the server's message or "Error".
            when (result.optString("status")) {
                "inserted" -> { inserted++; dao.updateStatus(clientId, OfflineRecord.STATUS_SYNCED, null) }
                "duplicate" -> { duplicate++; dao.updateStatus(clientId, OfflineRecord.STATUS_SYNCED, null) }
                else -> {
                    error++
                    dao.updateStatus(clientId, OfflineRecord.STATUS_ERROR, result.optString("error").ifEmpty { "Error" })
                }
            }
        }

        // Una vez reconciliados, se purgan de la cola local. El resumen ya fue
        // calculado arriba.
        dao.clearSynced()

        // The counts cover only the entries the server reported, which can differ from the number
        // of pending records sent.
        SyncSummary(inserted, duplicate, error)
    }

    /**
     * Si el access token ya venció (o está por vencer), lo renueva con el
     * refresh token y persiste el nuevo par.
     */
    private fun ensureFreshToken(supabaseUrl: String, anonKey: String): String {
        val current = session.accessToken()
        val expiresAt = session.expiresAt()
        val now = System.currentTimeMillis() / 1000
        // Keeps the token only if more than REFRESH_SKEW_SECONDS remain. With now at 1000, an
        // expiresAt of 1121 is kept, while 1120 triggers a refresh. A missing token or expiry also
        // forces a refresh.
        if (current != null && expiresAt != null && expiresAt > now + REFRESH_SKEW_SECONDS) {
            return current
        }
        val refresh = session.refreshToken()
            ?: throw SyncException("Tu sesión expiró. Inicia sesión para sincronizar.")
        val refreshed = SupabaseAuth(http, supabaseUrl, anonKey).refresh(refresh)
        // The new pair is stored before it is returned, so later reads from session get the
        // refreshed tokens.
        session.updateTokens(refreshed.accessToken, refreshed.refreshToken, refreshed.expiresAt)
        return refreshed.accessToken
    }

    /**
     * Sube al módulo `revistas` las firmas y fotos (rutas locales) de un item de
     * la revista y deja la URL resultante en su lugar.
     */
    private fun uploadRevistaMedia(
        revista: JSONObject,
        userId: String,
        token: String,
        uploader: MediaUploader
    ) {
        listOf(
            "firma_guarda_url",
            "firma_supervisor_url",
            "permiso_foto_url",
            "dotacion_foto_url"
        ).forEach { field ->
            val path = revista.optString(field, "")
            // Only values that name an existing local file are uploaded. Empty values and values
            // that match no local file are left as they are.
            if (path.isNotEmpty() && File(path).exists()) {
                revista.put(field, uploader.upload(path, userId, "revistas", token))
            }
        }
        // Builds a new array in the same order, so each position keeps its photo whether or not it
        // was uploaded.
        revista.optJSONArray("arma_fotos")?.let { fotos ->
            val updated = JSONArray()
            for (i in 0 until fotos.length()) {
                val photo = fotos.optString(i)
                updated.put(
                    if (photo.isNotEmpty() && File(photo).exists()) {
                        uploader.upload(photo, userId, "revistas", token)
                    } else {
                        photo
                    }
                )
            }
            revista.put("arma_fotos", updated)
        }
    }

    /**
     * Inventory media goes to the vehicular module. Novedades and every other type go to
     * novedades.
     */
    private fun mediaModuleFor(type: String): String = when (type) {
        OfflineRecord.TYPE_NOVEDAD -> "novedades"
        OfflineRecord.TYPE_INVENTARIO -> "vehicular"
        else -> "novedades"
    }

    private fun mediaFieldFor(type: String): String = when (type) {
        OfflineRecord.TYPE_INVENTARIO -> "photos"
        else -> "media_urls"
    }

    companion object {
        // `offline-sync` se autentica con `Authorization: Bearer <JWT>`.
        const val BASE_URL = "https://app.fieldsync.example"

        /** Renueva si al access token le quedan 2 minutos de vida o menos. */
        private const val REFRESH_SKEW_SECONDS = 120L
    }
}
