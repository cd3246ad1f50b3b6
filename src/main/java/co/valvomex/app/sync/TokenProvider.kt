/*
 * Supplies the bearer token from one process-wide instance backed by SessionStore. fresh reads the
 * stored token and expiry. When either is missing or close to expiring, it refreshes through
 * SupabaseAuth and writes the result back before returning. vigente reads the same stored pair but
 * never calls the network.
 */
package co.valvomex.app.sync

import android.content.Context
import co.valvomex.app.data.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Verdad única del Bearer para toda llamada de la app. [fresh] garantiza un JWT vigente con margen
 * de 120 s, renovándolo vía SupabaseAuth (bajo mutex) y persistiéndolo en SessionStore; si falta
 * `expires_at`, renueva. [vigente] solo mira, sin red.
 */
class TokenProvider private constructor(context: Context) {
    private val session = SessionStore(context.applicationContext)
    /**
     * This client is used here only for the refresh call, with its own connect and read timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** JWT vigente (renueva si vence en < 120 s). Lanza [SyncException] si falta configuración o sesión. */
    suspend fun fresh(): String = mutex.withLock {
        var access = session.accessToken()
        val exp = session.expiresAt()
        // Expiry is in epoch seconds, so the clock is divided down. With exp = 1000 and ahora =
        // 900, 1000 <= 1020 triggers a refresh.
        val ahora = System.currentTimeMillis() / 1000
        if (access == null || exp == null || exp <= ahora + MARGEN_SEG) {
            // URL and anon key are checked before the refresh token. A broken configuration
            // therefore reports as such, not as an expired session.
            val url = session.supabaseUrl() ?: throw SyncException("Configuración incompleta. Reconéctate e inicia sesión.")
            val anon = session.anonKey() ?: throw SyncException("Configuración incompleta. Reconéctate e inicia sesión.")
            val refresh = session.refreshToken() ?: throw SyncException("Tu sesión expiró. Inicia sesión para sincronizar.")
            val r = SupabaseAuth(http, url, anon).refresh(refresh)
            // Saving inside the lock means the next caller queued on the mutex sees the new expiry
            // and skips a second refresh.
            session.updateTokens(r.accessToken, r.refreshToken, r.expiresAt)
            access = r.accessToken
        }
        access
    }

    /** Solo lectura, sin red: el Bearer persistido si aún vigente, nulo si vence en < 120 s o no hay sesión. */
    fun vigente(): String? {
        val access = session.accessToken() ?: return null
        val exp = session.expiresAt() ?: return null
        return if (exp <= System.currentTimeMillis() / 1000 + MARGEN_SEG) null else access
    }

    companion object {
        private const val MARGEN_SEG = 120
        /**
         * Kept in the companion, this mutex is shared by every fresh call, so concurrent callers
         * queue behind one refresh.
         */
        private val mutex = Mutex()

        @Volatile
        private var INSTANCE: TokenProvider? = null

        /**
         * The volatile read skips the lock once set. The second check inside synchronized stops
         * two threads from each building an instance. Only the first caller's context is kept, as
         * its application context.
         */
        fun get(context: Context): TokenProvider =
            INSTANCE ?: synchronized(this) { INSTANCE ?: TokenProvider(context).also { INSTANCE = it } }
    }
}
