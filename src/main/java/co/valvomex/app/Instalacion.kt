/*
 * Hands out a per-install UUID, read from private preferences on first use and cached in memory
 * afterwards.
 */
package co.valvomex.app

import android.content.Context
import java.util.UUID

/**
 * El id de esta instalación: un UUID que se crea la primera vez y se guarda.
 *
 * No identifica a un usuario sino a esta instalación: dos celulares, dos ids.
 */
object Instalacion {
    const val PREFS = "zenit_instalacion"
    private const val KEY_ID = "id"

    @Volatile private var cache: String? = null

    fun id(context: Context): String {
        // Double-checked read: the volatile cache skips the lock once filled, and the second check
        // inside synchronized keeps two threads from both generating and writing an id.
        cache?.let { return it }
        return synchronized(this) {
            cache?.let { return it }
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A stored value that fails esUuid counts as absent and is overwritten with a fresh
            // UUID.
            val guardado = prefs.getString(KEY_ID, null)
                ?.takeIf { esUuid(it) }
            val id = guardado ?: UUID.randomUUID().toString().also {
                // commit, no apply: queda escrito antes de devolver el id.
                prefs.edit().putString(KEY_ID, it).commit()
            }
            cache = id
            id
        }
    }
}

private val FORMA_UUID = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/** `true` si [s] tiene la forma canónica de un UUID. */
private fun esUuid(s: String): Boolean = FORMA_UUID.matches(s)
