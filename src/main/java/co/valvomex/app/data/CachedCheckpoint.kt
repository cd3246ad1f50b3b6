/*
 * Cached checkpoint with its name, scannable QR token and ordering number.
 */
package co.valvomex.app.data

data class CachedCheckpoint(
    val id: String,
    val nombre: String,
    val qrToken: String,
    val orden: Int,
)
