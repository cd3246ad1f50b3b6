/*
 * Holds one queued event; eventoJson sends its nullable fields only when present, never as
 * defaults.
 */
package co.valvomex.app.telemetria

data class EventoPendiente(
    val id: String,
    val tipo: String,
    val ocurridoIso: String,
    val ocurridoMillis: Long,
    val elapsedMs: Long?,
    val arranques: Int?,
    val usuarioId: String,
    val versionCode: Long?,
    val configVersion: String,
    val datosJson: String,
    val encoladoMillis: Long,
)
