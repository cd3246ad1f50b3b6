/*
 * Holds one queued event; eventoJson sends its nullable fields only when present, never as
 * defaults.
 */
package co.valvomex.app.telemetria

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "evento_pendiente")
data class EventoPendiente(
    @PrimaryKey val id: String,
    val tipo: String,
    val ocurridoIso: String,
    val ocurridoMillis: Long,
    val elapsedMs: Long?,
    val arranques: Int?,
    @ColumnInfo(name = "usuario_id") val usuarioId: String,
    val versionCode: Long?,
    val configVersion: String,
    val datosJson: String,
    @ColumnInfo(name = "encolado_at") val encoladoMillis: Long,
)
