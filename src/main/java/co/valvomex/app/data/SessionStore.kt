/*
 * Reads session tokens, backend config, profile, sites and checkpoints from a JSON bundle cached
 * by SessionBridge, reparsing the cached string on every call. A missing or unparseable bundle
 * makes the bundle getters return null, empty lists or false. updateTokens is the only writer, and
 * it saves the edited bundle back through the bridge.
 */
package co.valvomex.app.data

import android.content.Context
import co.valvomex.app.SessionBridge
import org.json.JSONObject

/** Lee la sesión y el contexto cacheados por el bridge. */
class SessionStore(context: Context) {
    private val bridge = SessionBridge(context)

    /**
     * Returns null rather than throwing when the cached text is not valid JSON.
     */
    private fun bundle(): JSONObject? =
        bridge.cachedBundle?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun hasSession(): Boolean = bridge.hasSession()

    /** Momento de la última sesión cacheada. */
    fun lastUpdatedAt(): Long = bridge.lastUpdatedAt()

    fun accessToken(): String? = bundle()?.optJSONObject("session")?.optStringOrNull("access_token")
    fun refreshToken(): String? = bundle()?.optJSONObject("session")?.optStringOrNull("refresh_token")
    fun expiresAt(): Long? {
        val s = bundle()?.optJSONObject("session") ?: return null
        // A missing or JSON-null expires_at both give null here, rather than optLong's fallback of
        // 0.
        return if (s.isNull("expires_at")) null else s.optLong("expires_at")
    }
    fun supabaseUrl(): String? = bundle()?.optJSONObject("config")?.optStringOrNull("supabase_url")
    fun anonKey(): String? = bundle()?.optJSONObject("config")?.optStringOrNull("anon_key")

    fun profile(): CachedProfile? {
        val p = bundle()?.optJSONObject("profile") ?: return null
        return CachedProfile(
            id = p.optString("id"),
            role = p.optString("role"),
            fullName = p.optStringOrNull("full_name"),
            organizationId = p.optStringOrNull("organization_id"),
            zoneId = p.optStringOrNull("zone_id"),
            siteId = p.optStringOrNull("site_id"),
        )
    }

    fun site(): CachedSite? {
        val s = bundle()?.optJSONObject("site") ?: return null
        return CachedSite(
            id = s.optString("id"),
            name = s.optString("name"),
            postType = s.optString("post_type"),
        )
    }

    fun checkpoints(): List<CachedCheckpoint> {
        val arr = bundle()?.optJSONArray("checkpoints") ?: return emptyList()
        // Non-object entries are skipped, so the list can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            CachedCheckpoint(c.optString("id"), c.optString("nombre"), c.optString("qr_token"), c.optInt("orden"))
        }
    }

    /**
     * Todos los puestos cacheados en la sesión. `site()` es el
     * atajo para el puesto único.
     */
    fun sites(): List<CachedSite> {
        val arr = bundle()?.optJSONArray("sites") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val s = arr.optJSONObject(i) ?: return@mapNotNull null
            // Unlike site(), this fills the client fields; a missing or empty client_name becomes
            // "Sin cliente", while a missing client_id stays null.
            CachedSite(
                id = s.optString("id"),
                name = s.optString("name"),
                postType = s.optString("post_type"),
                clientId = s.optStringOrNull("client_id"),
                clientName = s.optString("client_name").ifEmpty { "Sin cliente" },
            )
        }
    }

    /**
     * Rondero needs both the guard role and a site() whose post_type is ronda.
     */
    val isRondero: Boolean get() = profile()?.role == "guard" && site()?.postType == "ronda"
    val isSupervisor: Boolean get() = profile()?.role == "supervisor"
    val isManager: Boolean get() = profile()?.role == "manager"

    /** Actualiza los tokens en el caché de sesión. */
    fun updateTokens(accessToken: String, refreshToken: String, expiresAt: Long?) {
        // Without a cached bundle there is nothing to update, so the new tokens are dropped.
        val b = bundle() ?: return
        val s = b.optJSONObject("session") ?: JSONObject().also { b.put("session", it) }
        s.put("access_token", accessToken)
        s.put("refresh_token", refreshToken)
        // A null expiresAt leaves any stored expires_at unchanged.
        if (expiresAt != null) s.put("expires_at", expiresAt)
        bridge.cacheSession(b.toString())
    }
}

/**
 * Treats a missing key, a JSON null or an empty string all as null, where plain optString would
 * give an empty string or the text null.
 */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }
