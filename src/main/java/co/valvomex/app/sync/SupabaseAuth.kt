/*
 * Renews the Supabase session: posts the refresh token to the auth endpoint with the anon key and
 * returns the new pair with its expiry. Every failure becomes a SyncException with a message fit
 * for the user.
 */
package co.valvomex.app.sync

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SupabaseAuth(
    private val http: OkHttpClient,
    private val url: String,
    private val anonKey: String,
) {
    /** El par renovado; [expiresAt] en segundos epoch, null si el servidor no lo dice. */
    data class Tokens(val accessToken: String, val refreshToken: String, val expiresAt: Long?)

    fun refresh(refreshToken: String): Tokens {
        val request = Request.Builder()
            .url("${url.trimEnd('/')}/auth/v1/token?grant_type=refresh_token")
            .addHeader("apikey", anonKey)
            .post(JSONObject().put("refresh_token", refreshToken).toString()
                .toRequestBody("application/json".toMediaType()))
            .build()
        val (code, raw) = try {
            http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: IOException) {
            throw SyncException("Sin conexión para renovar la sesión. Intenta cuando tengas señal.")
        }
        // The auth server answers 400 or 401 to a refresh token it no longer accepts.
        if (code == 400 || code == 401) throw SyncException("Tu sesión expiró. Inicia sesión para sincronizar.")
        if (code !in 200..299) throw SyncException("No se pudo renovar la sesión ($code).")
        val invalida = SyncException("Respuesta inválida al renovar la sesión.")
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: throw invalida
        val access = json.optString("access_token")
        val refresh = json.optString("refresh_token")
        if (access.isEmpty() || refresh.isEmpty()) throw invalida
        val expiresAt = when {
            json.has("expires_at") && !json.isNull("expires_at") -> json.optLong("expires_at")
            json.has("expires_in") && !json.isNull("expires_in") ->
                System.currentTimeMillis() / 1000 + json.optLong("expires_in")
            else -> null
        }
        return Tokens(access, refresh, expiresAt)
    }
}
